/*
 * Registers the stand-ins for the device's calendar and contacts providers with Robolectric under their real
 * authorities; the start and the tests call register() once the application is up.
 */
package standin.providers;

import android.provider.CalendarContract;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public final class StandInProviders {

    private StandInProviders() {
    }

    public static void register() {
        Robolectric.setupContentProvider(CalendarStandInProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
    }
}
