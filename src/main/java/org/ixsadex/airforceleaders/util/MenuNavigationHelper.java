/*
 * Maps the five root menu entries to their activities and starts the chosen one. RootMenuItem
 * turns an index into an entry, and gotoMenuActivity builds an intent that brings the target to
 * the front with a motivational message flag.
 */
package org.ixsadex.airforceleaders.util;

import android.content.Context;
import android.content.Intent;

import org.ixsadex.airforceleaders.view.ace.AceActivity;
import org.ixsadex.airforceleaders.view.forleaders.ForLeadersActivity;
import org.ixsadex.airforceleaders.view.guides.GuideListActivity;
import org.ixsadex.airforceleaders.view.messages.MessagesActivity;
import org.ixsadex.airforceleaders.view.more.MoreActivity;

public class MenuNavigationHelper {
    /**
     * Intent extra key under which gotoMenuActivity stores the motivational message flag.
     */
    public static final String TRY_SHOW_MOTIVATIONAL_MESSAGE = "tryShowMotivationalMessage";

    public enum RootMenuItem {
        MESSAGES(0),
        FOR_LEADERS(1),
        ACE(2),
        GUIDES(3),
        MORE(4);
        private final int value;

        RootMenuItem(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Looks up by position in values(), which matches each value since values run 0 to 4 in
         * order; 3 gives GUIDES, and 7 falls back to MESSAGES.
         */
        public static RootMenuItem getItem(int menuItemIndex) {
            if (menuItemIndex < RootMenuItem.values().length) {
                return RootMenuItem.values()[menuItemIndex];
            } else {
                return MESSAGES;
            }
        }
    }

    /**
     * Same as below with the motivational message flag set to false.
     */
    public static boolean gotoMenuActivity(final Context context, final RootMenuItem rootMenuItem) {
        return MenuNavigationHelper.gotoMenuActivity(context, rootMenuItem, false);
    }

    /**
     * Returns true once an activity has been started; false only when no case sets a target class.
     */
    public static boolean gotoMenuActivity(final Context context, final RootMenuItem rootMenuItem, boolean tryShowMotivationalMessage) {
        Class targetActivityClass = null;
        boolean success = false;

        switch (rootMenuItem) {
            case MESSAGES:
                targetActivityClass = MessagesActivity.class;
                break;
            case MORE:
                targetActivityClass = MoreActivity.class;
                break;
            case GUIDES:
                targetActivityClass = GuideListActivity.class;
                break;
            case ACE:
                targetActivityClass = AceActivity.class;
                break;
            case FOR_LEADERS:
                targetActivityClass = ForLeadersActivity.class;
                break;
            default:
                break;
        }

        if (targetActivityClass != null) {
            Intent intent = new Intent(context, targetActivityClass);
            //clear any activities on top of the target one
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Put even when false, so the extra is always present on the started intent.
            intent.putExtra(TRY_SHOW_MOTIVATIONAL_MESSAGE, tryShowMotivationalMessage);
            context.startActivity(intent);

            success = true;
        }

        return success;
    }
}
