/*
 * Empty abstract link between the sequence helpers and AppUtils, adding only a no-argument
 * constructor.
 */
package app.sequence;

import app.encoding.AppUtils;

public abstract class SequenceBase extends AppUtils {
    public SequenceBase() {
        super();
    }
}
