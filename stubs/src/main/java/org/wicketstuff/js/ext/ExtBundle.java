// Stand-in for the Ext bridge's resource bundle: the class next to which the Ext library's resources lie.
package org.wicketstuff.js.ext;

public final class ExtBundle {

    private ExtBundle() {
    }
}
