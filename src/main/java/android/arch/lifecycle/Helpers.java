/*
 * Collects static utilities with no shared state: a permission check combined with app-ops,
 * parent-activity navigation read from the manifest, small math and argument checks, color and
 * tint resolution, dialog display, mapping numeric error codes to localized text, animation
 * grouping and a network status check. Each method reads only its arguments and the Context it is
 * given. Both getParentActivityIntent overloads depend on getParentActivityName. Each one calls it
 * once on the starting component and a second time on the parent to choose between a launcher
 * intent and a plain component intent.
 */
package android.arch.lifecycle;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;

import android.support.v7.content.res.AppCompatResources;

import com.calsanix.quavevia.R;

import java.util.List;
import java.util.Objects;

public class Helpers {
    /**
     * Combines the process permission check with the app-op check. It returns -1
     * (PackageManager.PERMISSION_DENIED) when the permission itself is refused. It returns 0 when
     * the permission is granted and either no app-op backs it or the op is allowed. It returns -2
     * when the permission is held but its app-op mode is not 0.
     */
    public static int checkSelfPermission(Context context, String permission) {
        // The checks use this process's own pid and uid, so the result describes the calling app.
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
        String packageName = context.getPackageName();
        int result = context.checkPermission(permission, pid, uid);
        // Once the plain permission check refuses, the app-op is never consulted.
        if(result == -1) {
            result = -1;
        } else {
            // permissionToOp returns null for permissions without a matching app-op; those are
            // judged by the plain check alone.
            String op = AppOpsManager.permissionToOp(permission);
            if(op == null) {
                result = 0;
            } else {
                // When the context reports no package name, the first package sharing this uid is
                // used instead; a uid with no packages counts as denied.
                if(packageName == null) {
                    String[] packages = context.getPackageManager().getPackagesForUid(uid);
                    if(packages == null || packages.length <= 0) {
                        return -1;
                    }

                    packageName = packages[0];
                }

                // noteProxyOpNoThrow records the op and returns a mode instead of throwing; mode 0
                // is AppOpsManager.MODE_ALLOWED, and any other mode gives -2.
                int mode = context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
                result = mode == 0?0:-2;
            }
        }

        return result;
    }

    /**
     * Prefers the platform's own parent intent and falls back to resolving the parent name from
     * the manifest through getParentActivityName.
     */
    public static Intent getParentActivityIntent(Activity activity) {
        Intent parentIntent = activity.getParentActivityIntent();
        if(parentIntent != null) {
            return parentIntent;
        }
        String parentName;
        try {
            parentName = getParentActivityName(activity, activity.getComponentName());
        } catch(PackageManager.NameNotFoundException e) {
            // A missing package entry for the activity itself is rethrown as an unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        if(parentName == null) {
            return null;
        }
        // getParentActivityName has already expanded a leading-dot name to a full class name, so
        // the activity's package is enough to build the component.
        ComponentName target = new ComponentName(activity, parentName);
        try {
            // The parent is looked up again. If it declares no parent of its own, makeMainActivity
            // builds an intent with the MAIN action and the LAUNCHER category. Otherwise the
            // intent names only the component.
            return getParentActivityName(activity, target) == null?Intent.makeMainActivity(target):(new Intent()).setComponent(target);
        } catch(PackageManager.NameNotFoundException e) {
            // A parent named in the manifest that the package manager cannot find is logged and
            // reported as null rather than thrown.
            Log.e("NavUtils", "getParentActivityIntent: bad parentActivityName '" + parentName + "' in manifest");
            return null;
        }
    }

    /**
     * Euclidean distance; for (0,0) and (3,4), dx is -3 and dy is -4, giving sqrt(9 + 16) = 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    public static float distance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        // The squares are summed in int arithmetic before conversion, so the result is exact only
        // while dx*dx + dy*dy fits in an int.
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Adds 0.5 and truncates toward zero, so 2.5 gives 3 and 2.4 gives 2. For a negative input,
     * -2.7 becomes -2.2 and truncates to -2.
     */
    public static int round(float value) {
        return (int)(value + 0.5F);
    }

    /**
     * Zero passes. A negative value throws an IllegalArgumentException with no message; any other
     * value is returned unchanged, so the call can wrap an expression inline.
     */
    public static int checkArgumentNonnegative(int value) {
        if(value < 0) {
            throw new IllegalArgumentException();
        } else {
            return value;
        }
    }

    /**
     * Resolves the relative START and END bits into LEFT and RIGHT for the given layout direction.
     */
    public static int getAbsoluteGravity(int gravity, int layoutDirection) {
        return Gravity.getAbsoluteGravity(gravity, layoutDirection);
    }

    /**
     * Expects low <= high: clamp(15, 0, 10) gives 10 and clamp(-3, 0, 10) gives 0. If low exceeds
     * high, values below low still return low, because that test comes first.
     */
    public static int clamp(int value, int low, int high) {
        if(value < low) {
            value = low;
        } else if(value > high) {
            value = high;
        }

        return value;
    }

    public static int hash(Object... values) {
        // The varargs array becomes Objects.hash's own argument array, so the result equals
        // Arrays.hashCode(values) and depends on the order of the elements.
        return Objects.hash(values);
    }

    /**
     * Builds, shows and returns an alert dialog themed with R.style.AlertDialogStyle. Type 1 uses
     * the platform alert icon, type 2 uses the app's error icon, and any other type uses the
     * platform info icon.
     */
    public static Dialog showDialog(int type, Context context, String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder= new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogStyle));

        builder.setMessage(message);
        builder.setTitle(title);
        // Both buttons share one listener, which tells them apart by the which argument of
        // onClick; with a null negativeText only the positive button is added.
        builder.setPositiveButton(positiveText,listener);

        if(negativeText != null)
        {
            builder.setNegativeButton(negativeText,listener);
        }

        int resourceID1=0;

        switch(type)
        {
            case 1:
                // A null title is replaced with a default only for types 1 and 2; for other types
                // it stays unset.
                if(title==null)
                {
                    builder.setTitle(android.R.string.dialog_alert_title);
                }

                resourceID1=android.R.drawable.ic_dialog_alert;
                break;

            case 2:
                if(title==null)
                {
                    builder.setTitle(R.string.alert_title_error);
                }

                resourceID1=R.drawable.ic_dialog_error;
                break;

            default:
                resourceID1=android.R.drawable.ic_dialog_info;
                break;
        }

        builder.setIcon(resourceID1);
        AlertDialog dialog=builder.create();
        // Touching outside the dialog does not dismiss it; this call does not change whether the
        // back key cancels it.
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is already visible when it is returned.
        dialog.show();
        return dialog;
    }

    /**
     * Performs the same lookup as the Activity overload but without the platform shortcut; a
     * missing component propagates as NameNotFoundException instead of being logged.
     */
    public static Intent getParentActivityIntent(Context context, ComponentName componentName) throws PackageManager.NameNotFoundException {
        String parentName = getParentActivityName(context, componentName);
        if(parentName == null) {
            return null;
        } else {
            // The parent component is placed in the same package as the given component.
            ComponentName target = new ComponentName(componentName.getPackageName(), parentName);
            // As in the other overload, a parent without a parent of its own becomes a main
            // launcher intent; otherwise a plain component intent is returned.
            return getParentActivityName(context, target) == null?Intent.makeMainActivity(target):(new Intent()).setComponent(target);
        }
    }

    /**
     * Resolves a color attribute, first through AppCompatResources when the attribute references a
     * resource. Literal values, references that resolve to null and absent attributes fall through
     * to TypedArray.getColorStateList, which returns null when the attribute is undefined.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray array, int index) {
        if(array.hasValue(index)) {
            // A resource id of 0 means the attribute holds no resource reference, so the AppCompat
            // lookup is skipped.
            int resourceId = array.getResourceId(index, 0);
            if(resourceId != 0) {
                ColorStateList colors = AppCompatResources.getColorStateList(context, resourceId);
                if(colors != null) {
                    return colors;
                }
            }
        }

        return array.getColorStateList(index);
    }

    /**
     * Maps integer values to PorterDuff modes: 3, 5, 9, 14, 15 and 16 give SRC_OVER, SRC_IN,
     * SRC_ATOP, MULTIPLY, SCREEN and ADD. Every other value returns defaultMode.
     */
    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        switch(value) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 4:
            case 6:
            case 7:
            case 8:
            // The default label sits among the fall-through cases, so 4, 6, 7, 8 and every
            // unlisted value share the same return.
            default:
                return defaultMode;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
        }
    }

    /**
     * The message is converted with String.valueOf only on failure, so a null errorMessage
     * produces the text "null". The reference is returned unchanged, so the check can be used
     * inline.
     */
    public static Object checkNotNull(Object reference, Object errorMessage) {
        if(reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        } else {
            return reference;
        }
    }

    /**
     * Looks up the localized text for a numeric error code, reading one string resource per listed
     * code; every branch, the default included, assigns errMsg before the return.
     */
    public static String getErrorMessage(int errorCode, Context context) {
        String errMsg="";

        switch(errorCode) {
            case 1000:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_PARAMETER);
                break;

            case 1004:
                errMsg=context.getResources().getString(R.string.ERR_SESSION_TIMEOUT);
                break;

            case 1005:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_SESSION);
                break;

            case 2000:
                errMsg=context.getResources().getString(R.string.ERR_DEVICE_NOT_REGISTER);
                break;

            case 2001:
                errMsg=context.getResources().getString(R.string.ERR_DEVICE_NOT_ACTIVE);
                break;

            case 3000:
                errMsg=context.getResources().getString(R.string.ERR_USER_NOT_FOUND);
                break;

            case 3001:
                errMsg=context.getResources().getString(R.string.ERR_USER_NOT_ACTIVE);
                break;

            case 3002:
                errMsg=context.getResources().getString(R.string.ERR_USER_NOT_PROVISION_WITH_DEVICE);
                break;

            case 3003:
                errMsg=context.getResources().getString(R.string.ERR_DEVICE_PROVOSIONING_FAILED);
                break;

            case 3004:
                errMsg=context.getResources().getString(R.string.ERR_DEVICE_ACTIVATE_FAILED);
                break;

            case 3005:
                errMsg=context.getResources().getString(R.string.ERR_DEVICE_BOUND_COMPANY);
                break;

            case 4001:
                errMsg=context.getResources().getString(R.string.ERR_COMPANY_NOT_ACTIVE);
                break;

            case 4002:
                errMsg=context.getResources().getString(R.string.ERR_APP_NOT_ACTIVE);
                break;

            case 6000:
                errMsg=context.getResources().getString(R.string.ERR_OTP_TOKEN_NOT_AVAILABLE);
                break;

            case 6002:
                errMsg=context.getResources().getString(R.string.ERR_TOKEN_REGISTER_FAILED);
                break;

            case 6003:
                errMsg=context.getResources().getString(R.string.ERR_TOKEN_NOT_REGISTER_USER);
                break;

            case 7000:
                errMsg=context.getResources().getString(R.string.ERR_LOGIN_REQUEST_NOT_FOUND);
                break;

            case 7001:
                errMsg=context.getResources().getString(R.string.ERR_LOGIN_REQUEST_EXPIRED);
                break;

            case 7002:
                errMsg=context.getResources().getString(R.string.ERR_LOGIN_REQUEST_INVALID);
                break;

            case 7003:
                errMsg=context.getResources().getString(R.string.ERR_REQUEST_REJECTED_FAILED);
                break;

            case 7004:
                errMsg=context.getResources().getString(R.string.ERR_LOGIN_REQUEST_FAILED);
                break;

            // Codes 7004 and 7005 share the same message resource.
            case 7005:
                errMsg=context.getResources().getString(R.string.ERR_LOGIN_REQUEST_FAILED);
                break;

            case 8000:
                errMsg=context.getResources().getString(R.string.ERR_KEY_NOT_FOUND);
                break;

            case 8001:
                errMsg=context.getResources().getString(R.string.ERR_KEY_NOT_ACTIVE);
                break;

            case 20000:
                errMsg=context.getResources().getString(R.string.ERR_LOAD_CONFIGURATION);
                break;

            case 20001:
                errMsg=context.getResources().getString(R.string.ERR_UPDATE_CONFIGURATION);
                break;

            case 20002:
                errMsg=context.getResources().getString(R.string.ERR_PIN_BLOCKED);
                break;

            case 20003:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_PIN);
                break;

            case 20004:
                errMsg=context.getResources().getString(R.string.ERR_PIN_WILL_BE_BLOCK);
                break;

            case 20005:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_SMS_LEN);
                break;

            case 20006:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_PIN_LEN);
                break;

            case 20007:
                errMsg=context.getResources().getString(R.string.ERR_CONFIRM_PIN_NOT_SAME);
                break;

            case 20008:
                errMsg=context.getResources().getString(R.string.ERR_SETUP_APP_PIN);
                break;

            case 20009:
                errMsg=context.getResources().getString(R.string.ERR_UPDATE_APP_PIN);
                break;

            case 20010:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_QR);
                break;

            case 20011:
                errMsg=context.getResources().getString(R.string.ERR_PARSE_QR_CODE);
                break;

            case 20012:
                errMsg=context.getResources().getString(R.string.ERR_NO_CONNECTION);
                break;

            case 20013:
                errMsg=context.getResources().getString(R.string.ERR_UNABLE_GET_DEV_INFO);
                break;

            case 20014:
                errMsg=context.getResources().getString(R.string.ERR_UNABLE_REGISTER_DEVICE);
                break;

            case 20015:
                errMsg=context.getResources().getString(R.string.ERR_GEN_ACCOUNT_KEY);
                break;

            case 20016:
                errMsg=context.getResources().getString(R.string.ERR_UNABLE_BIND_ACCOUNT);
                break;

            case 20017:
                errMsg=context.getResources().getString(R.string.ERR_ACTIVATE_DEVICE_ACCOUNT);
                break;

            case 20018:
                errMsg=context.getResources().getString(R.string.ERR_UNABLE_GET_ACCOUNT_INFO);
                break;

            case 20019:
                errMsg=context.getResources().getString(R.string.ERR_UNABLE_GET_SERVER_TIME);
                break;

            case 20020:
                errMsg=context.getResources().getString(R.string.ERR_UNABLE_GET_OTP_INFO);
                break;

            case 20021:
                errMsg=context.getResources().getString(R.string.ERR_ACTIVATE_OTP_TOKEN);
                break;

            case 20022:
                errMsg=context.getResources().getString(R.string.ERR_GET_LOGIN_REQUEST_DETAIL);
                break;

            case 20023:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_AUTH_TYPE);
                break;

            case 20024:
                errMsg=context.getResources().getString(R.string.ERR_REJECT_REQUEST);
                break;

            case 20025:
                errMsg=context.getResources().getString(R.string.ERR_APPROVE_REQUEST);
                break;

            case 20026:
                errMsg=context.getResources().getString(R.string.ERR_UNABLE_CONNECT_TO_SERVER);
                break;

            case 20028:
                errMsg=context.getResources().getString(R.string.ERR_AUTH_NOT_READY);
                break;

            case 20029:
                errMsg=context.getResources().getString(R.string.ERR_WS_URL_EMPTY);
                break;

            case 20030:
                errMsg=context.getResources().getString(R.string.ERR_SOFTCERT_URL_EMPTY);
                break;

            case 20031:
                errMsg=context.getResources().getString(R.string.ERR_UPDATE_SERVER_URL);
                break;

            case 20034:
                errMsg=context.getResources().getString(R.string.ERR_QR_INVALID_ACCOUNT);
                break;

            case 20035:
                errMsg=context.getResources().getString(R.string.ERR_QR_TIMEOUT);
                break;

            case 20040:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_SMS);
                break;

            case 20041:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_USERNAME);
                break;

            case 20042:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_ACTIVATION_CODE);
                break;

            case 20043:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_ACTIVATION_PIN);
                break;

            case 20044:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_ACTIVATION_CODE_PIN);
                break;

            case 21001:
                errMsg=context.getResources().getString(R.string.ERR_AUDIO_TOKEN_INIT_FAILED);
                break;

            case 21002:
                errMsg=context.getResources().getString(R.string.ERR_AUDIO_TOKEN_NOT_FOUND);
                break;

            case 21003:
                errMsg=context.getResources().getString(R.string.ERR_AUDIO_TOKEN_INVALID_PIN);
                break;

            case 21004:
                errMsg=context.getResources().getString(R.string.ERR_AUDIO_TOKEN_PIN_BLOCKED);
                break;

            case 21005:
                errMsg=context.getResources().getString(R.string.ERR_AUDIO_TOKEN_NO_CERTIFICATE);
                break;

            case 21006:
                errMsg=context.getResources().getString(R.string.ERR_AUDIO_TOKEN_INVALID_CERTIFICATE);
                break;

            case 21007:
                errMsg=context.getResources().getString(R.string.ERR_AUDIO_TOKEN_KEY_NOT_FOUND);
                break;

            case 21008:
                errMsg=context.getResources().getString(R.string.ERR_AUDIO_TOKEN_SIGN_FAILED);
                break;

            case 21009:
                errMsg=context.getResources().getString(R.string.ERR_AUDIO_TOKEN_INVALID_AUDIO_HANDLER);
                break;

            case 21010:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_AUDIO_PIN_LEN);
                break;

            case 21012:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_ROOTED_DEVICE);
                break;

            case 21013:
                errMsg=context.getResources().getString(R.string.ERR_DUPLICATE_OTP_TOKEN);
                break;

            case 21015:
                errMsg=context.getResources().getString(R.string.ERR_FINGERPRINT_NOT_ENROLL);
                break;

            case 21016:
                errMsg=context.getResources().getString(R.string.ERR_FINGERPRINT_WILL_BE_BLOCK);
                break;

            case 21017:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_FINGERPRINT);
                break;

            case 21019:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_MALWARE_DEVICE);
                break;

            case 21020:
                errMsg=context.getResources().getString(R.string.ERR_FINGERPRINT_LOCKOUT);
                break;

            case 21021:
                errMsg=context.getResources().getString(R.string.ERR_INVALID_FINGERPRINT_PIN);
                break;

            default:
                // Unknown codes use ERR_DEFAULT as a format pattern with the code as its argument.
                // String.format ignores unused arguments, so the code appears only if that pattern
                // holds a matching specifier.
                errMsg= String.format(context.getResources().getString(R.string.ERR_DEFAULT), errorCode);
                break;
        }

        return errMsg;
    }

    /**
     * Places a box of width by height inside container according to gravity and writes the result
     * into outRect; START and END bits are resolved with layoutDirection.
     */
    public static void applyGravity(int gravity,int width,int height,Rect container,Rect outRect,int layoutDirection)
    {
        Gravity.apply(gravity,width,height,container,outRect,layoutDirection);
    }

    /**
     * Starts every given animator at once, after finding the longest child span as start delay
     * plus duration. For example, children with (delay 100, duration 300) and (delay 0, duration
     * 250) give a span of 400.
     */
    public static void playTogether(AnimatorSet set, List animators) {
        int index = 0;
        long totalDuration = 0;

        Animator animator;
        long startDelay;
        for(int count = animators.size(); index < count; index++) {
            animator = (Animator)animators.get(index);
            startDelay = animator.getStartDelay();
            // Only one cycle is counted, as startDelay plus getDuration; repeats are not added to
            // the span.
            totalDuration = Math.max(totalDuration, startDelay + animator.getDuration());
        }

        // A placeholder animator spanning the longest child keeps the set running for the full time
        animator = ValueAnimator.ofInt(new int[]{0, 0});
        animator.setDuration(totalDuration);
        // The placeholder is inserted at index 0 of the caller's own list, so that list must
        // support add and holds one more element afterwards.
        animators.add(0, animator);
        set.playTogether(animators);
    }

    /**
     * Appends a short class name, an opening brace and the hex identity hash, or just "null" for a
     * null object; no closing brace is appended here.
     */
    public static void buildShortClassTag(Object object, StringBuilder builder) {
        String suffix;
        if(object == null) {
            suffix = "null";
        } else {
            String className = object.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the part of the binary name after
            // its last dot is used instead, such as Outer$1; a name with no dot past index 0 is
            // kept whole.
            if(className.length() <= 0) {
                className = object.getClass().getName();
                int lastDot = className.lastIndexOf('.');
                if(lastDot > 0) {
                    className = className.substring(lastDot + 1);
                }
            }

            builder.append(className);
            builder.append('{');
            // System.identityHashCode ignores any overridden hashCode, so the tag reflects object
            // identity rather than equality.
            suffix = Integer.toHexString(System.identityHashCode(object));
        }

        builder.append(suffix);
    }

    /**
     * Reports a connection when the mobile or Wi-Fi network is CONNECTED, or when the active
     * network is connected or connecting. These ConnectivityManager queries need the
     * ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && manager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
                || (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && manager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
                || (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && manager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
                || (manager.getActiveNetworkInfo() != null && manager
                .getActiveNetworkInfo().isConnectedOrConnecting());
    }

    /**
     * Reads the parent first from ActivityInfo.parentActivityName and then from the
     * android.support.PARENT_ACTIVITY meta-data entry. It returns null if neither is set and
     * throws NameNotFoundException when the component is unknown.
     */
    public static String getParentActivityName(Context context, ComponentName componentName) throws PackageManager.NameNotFoundException {
        PackageManager manager = context.getPackageManager();
        // GET_META_DATA is required here; without it info.metaData stays null, and the meta-data
        // fallback could never find the entry.
        ActivityInfo info = manager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
        String parentActivity = info.parentActivityName;
        if (parentActivity != null) {
            return parentActivity;
        }
        if (info.metaData == null) {
            return null;
        }
        parentActivity = info.metaData.getString("android.support.PARENT_ACTIVITY");
        if (parentActivity == null) {
            return null;
        }
        // A name starting with a dot is relative to the app's package, so ".SettingsActivity"
        // becomes the package name followed by ".SettingsActivity".
        if (parentActivity.charAt(0) == '.') {
            parentActivity = context.getPackageName() + parentActivity;
        }
        return parentActivity;
    }
}
