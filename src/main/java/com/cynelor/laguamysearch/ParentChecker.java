package com.cynelor.laguamysearch;

/**
 * Tells whether a screen has a parent screen that its up button leads to.
 */
final class ParentChecker {

    /**
     * Only the material navigation style has an up button; it leads to the first other screen in
     * the screen's parent class list.
     */
    boolean check(AndromoActivity activity, String navigationStyle) {
        if (!"material".equals(navigationStyle)) {
            return false;
        }
        String own = activity.getClass().getName();
        for (String name : activity.getParentClassNamesArray()) {
            if (!own.equals(activity.getPackageName() + "." + name)) {
                return true;
            }
        }
        return false;
    }
}
