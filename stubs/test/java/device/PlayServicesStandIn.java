/*
 * Stand-in for the Google Play services app on the device, which a Robolectric host lacks. The real
 * GoogleApiClient (play-services-basement) connects only when the packages com.google.android.gms and
 * com.android.vending are installed and signed with a Google certificate; this installs both through
 * Robolectric's package manager, signed with the first certificate the library itself accepts. Install
 * before the app connects: WeldeviaApplication.onCreate connects at once, and a client that failed
 * connects again on its next WeldeviaLocationManager.getLastLocation().
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class PlayServicesStandIn {
    public static void install(Context context) throws ReflectiveOperationException {
        Signature certificate = new Signature(googleCertificate());
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = com.google.android.gms.common.zze.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {certificate};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
    }

    /** The library's list of Google certificates is package-private (zzd.zzd.zzafK). */
    private static byte[] googleCertificate() throws ReflectiveOperationException {
        Field certificates = Class.forName("com.google.android.gms.common.zzd$zzd").getDeclaredField("zzafK");
        certificates.setAccessible(true);
        Object first = ((Object[]) certificates.get(null))[0];
        Method bytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        return (byte[]) bytes.invoke(first);
    }
}
