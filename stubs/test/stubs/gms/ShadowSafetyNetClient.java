// Stand-in for Google Play services' SafetyNet client (attestation and reCAPTCHA), which needs
// Play services on the device. attest gives an unsigned JWS from the nonce and the package, for a
// device that passes, in the form the dispatch stand-in's /verify/ reads; verifyWithRecaptcha
// gives a token that GoogleApis' siteverify stand-in accepts.
package stubs.gms;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SafetyNetClient.class)
public class ShadowSafetyNetClient {

    @Implementation
    protected Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        String payload = "{\"nonce\":\"" + Base64.getEncoder().encodeToString(nonce)
                + "\",\"apkPackageName\":\"" + packageName()
                + "\",\"timestampMs\":" + System.currentTimeMillis() + ",\"ctsProfileMatch\":true,\"basicIntegrity\":true}";
        String jws = base64Url("{\"alg\":\"none\"}") + "." + base64Url(payload) + ".sig";
        SafetyNetApi.AttestationResponse response = new SafetyNetApi.AttestationResponse();
        response.setResult(new SafetyNetApi.zza() {
            @Override
            public String getJwsResult() {
                return jws;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
        return Tasks.forResult(response);
    }

    /**
     * The token is the site key and the package, which is what siteverify reports back.
     */
    @Implementation
    protected Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        String token = base64Url(siteKey + "\n" + packageName());
        SafetyNetApi.RecaptchaTokenResponse response = new SafetyNetApi.RecaptchaTokenResponse();
        response.setResult(new SafetyNetApi.RecaptchaTokenResult() {
            @Override
            public String getTokenResult() {
                return token;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
        return Tasks.forResult(response);
    }

    private static String packageName() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
