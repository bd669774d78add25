// Stand-in for the support library's DialogFragment: hands on to the platform's android.app.DialogFragment (the served support-v4 r7 lacks what is needed).
package android.support.v4.app;

/**
 * Unlike the support class, this extends the platform's fragment.
 */
public class DialogFragment extends android.app.DialogFragment {
}
