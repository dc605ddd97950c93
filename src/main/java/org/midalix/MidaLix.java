package org.midalix;

import org.talnotia.TalnoTia;

/**
 * Inherits everything from TalnoTia and declares no members of its own.
 */
public class MidaLix extends TalnoTia {
}
