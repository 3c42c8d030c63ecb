package app.payment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.payment.util.CallbackUrlHelper;
import controller.PaymentController;

/**
 * Base of the payment step fragments: holds the presenter the host activity hands in and a few
 * helpers the steps share.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Callbacks of the activity that hosts the payment steps.
     */
    public interface PaymentHost {
        void closePaymentFlow();

        void onChooseAnother();
    }

    protected PaymentController paymentController;
    protected boolean viewBound;

    public void setPresenter(PaymentController presenter) {
        this.paymentController = presenter;
    }

    protected void setClickListeners(View.OnClickListener listener, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    protected Context getAppContext() {
        return requireContext().getApplicationContext();
    }

    protected void launchIntent(Intent intent) {
        startActivity(intent);
    }

    /**
     * Opens the given callback URL through the transaction screen, which starts the browser.
     */
    protected void launchUrl(String url) {
        CallbackUrlHelper.openTransactionActivity(requireContext(), url);
    }

    protected abstract void bindViews(View view);
}
