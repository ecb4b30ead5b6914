/*
 * Declares a Tools helper that asks to be refreshed whenever any page changes, whatever its title.
 */
package com.jalnovio.musicpa.helpers;

public class AnalysisHelper extends HelperBase {

    @Override
    public HelperType getHelperType() {
        return HelperType.Tools;
    }

    @Override
    public boolean refreshNeeded(String changedPageTitle) {
        return true;
    }

}
