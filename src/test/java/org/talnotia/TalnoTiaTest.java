/*
 * Checks that the TalnoTia application, once Robolectric has started it, has already filled
 * StaticVariables with the client's app version and language, the Initialize answer handler and
 * the four car types with the first active. It also checks that creating Splash keeps that same
 * ClientHolder.
 */
package org.talnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.talnotia.android.StaticVariables;
import org.talnotia.android.activity.Splash;
import org.talnotia.android.holder.ClientHolder;
import org.talnotia.protocol.AnswerProtocol;

@RunWith(RobolectricTestRunner.class)
public class TalnoTiaTest {

    @Test
    public void startLeavesWhatSplashNeeds() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TalnoTia);
        ClientHolder client = StaticVariables.getClient();
        assertEquals(278, client.getAppVersion());
        assertEquals("en", client.getLanguage());
        assertNotNull(AnswerProtocol.getAnswers().get("Initialize"));
        assertEquals(4, StaticVariables.getCarTypes().getList().size());
        assertEquals(1, StaticVariables.getCarTypes().getActiveCarType().getId());

        // assertSame compares identity, so a Splash that put an equal but new ClientHolder in
        // place would fail.
        assertNotNull(Robolectric.buildActivity(Splash.class).create().get());
        assertSame(client, StaticVariables.getClient());
    }
}
