/*
 * Hosts a payment flow that swaps fragments in R.id.content for each PaymentStep: PaymentMethod,
 * Process, ProcessLater and Complete. showPaymentStep records the step and builds each fragment's
 * arguments. A fragment already in the back stack is brought back by popping to its tag; otherwise
 * a new one receives the shared paymentPresenter and is pushed under that tag. Back goes from
 * Process to PaymentMethod and from ProcessLater to Process, and finishes in other cases. onCreate
 * sets the shared transaction's amount and tax on a fresh start, and the step and terminal fields
 * are saved to and restored from the instance-state bundle.
 */
package com.norsalio.mobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.norsalio.mobile.R;
import com.norsalio.sdk.transaction.utils.AndroidPermissionUtil;
import com.norsalio.sdk.transaction.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

import controller.PaymentController;
import app.ui.AlertDialogFragment.AlertDialogBuilder;
import app.payment.BaseFragment;
import app.payment.PaymentConfirmationFragment;
import app.payment.PaymentFragment;
import app.payment.ProcessLaterFragment;
import app.payment.ProcessPaymentFragment;
import model.CardActionState;
import flow.PaymentStep;
import payment.OfflineCard;
import payment.TransactionData2;
import app.transaction.TransactionManager;
import app.payment.util.CurrentTransactionHolder;
import app.payment.util.TransactionFactory;

abstract class PaymentFlowActivity extends NavigationDrawerActivity
        implements BaseFragment.PaymentHost {

    private static final String logTag = PaymentFlowActivity.class.getName();
    /**
     * -1 until assigned. onDeviceSelected starts a terminal flow only for the values 2 and 3.
     */
    protected int terminalType = -1;
    protected boolean terminalConnected;
    protected boolean waitingForCardRemoval;

    protected boolean fromStoreCardFlow;
    protected boolean payingByTokenizedCard;
    protected boolean storedCardPayment;

    protected String terminalDisplayMessage;
    protected CardActionState cardActionState;
    protected PaymentStep paymentStep;

    /**
     * Every show method dereferences it, so it must be assigned before showPaymentStep runs.
     */
    protected Button cancelButton;

    /**
     * Passed to every new fragment in addFragment, and used by restorePaymentStep when no step is
     * known.
     */
    protected PaymentController paymentPresenter;
    protected TransactionManager paymentController;
    /**
     * Set only in the store-card branch of readIntentExtras. When it is non-null, the Process and
     * ProcessLater arguments carry it.
     */
    protected OfflineCard storedPaymentMethod;

    /**
     * Returns true when a fragment with the tag exists. If that fragment is hidden,
     * popBackStack(tag, 0) pops the entries above the entry named tag without removing that entry.
     * For example, with PaymentFragment then ProcessPaymentFragment on the stack, showing the
     * payment step pops the process entry. False tells the caller to add a new instance.
     */
    private boolean ensureFragmentShown(BaseFragment frag, String fragmentTag) {
        if (frag != null) {
            if (!frag.isVisible()) {
                getSupportFragmentManager().popBackStack(fragmentTag, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Show payment confirmation
     */
    private void showPaymentConfirmation(Bundle arguments) {
        cancelButton.setVisibility(View.GONE);
        setTitleResource(R.string.title_activity_payment_confirmation);
        String tag = PaymentConfirmationFragment.TAG;
        Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
        // The cast lets null through, so a missing fragment reaches ensureFragmentShown as null
        // and a new one is added.
        if (!ensureFragmentShown((PaymentConfirmationFragment) frag, tag)) {
            addFragment(PaymentConfirmationFragment.newInstance(), arguments, tag);
        }
    }

    /**
     * Show payment later
     */
    private void showProcessLater(Bundle f) {
        cancelButton.setVisibility(View.GONE);
        setTitleResource(R.string.title_activity_process_later);
        String tag = ProcessLaterFragment.TAG;
        Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
        if (!ensureFragmentShown((ProcessLaterFragment) frag, tag)) {
            addFragment(ProcessLaterFragment.newInstance(), f, tag);
        }
    }

    /**
     * Show processing
     */
    private void showProcessFragment(Bundle f) {

        // Up navigation is shown while processing and hidden on the payment-method step.
        // onSupportNavigateUp routes it to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        cancelButton.setVisibility(View.GONE);
        setTitleResource(R.string.title_activity_process);
        String tag = ProcessPaymentFragment.TAG;
        ProcessPaymentFragment frag = (ProcessPaymentFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (!ensureFragmentShown(frag, tag)) {
            addFragment(ProcessPaymentFragment.newInstance(), f, tag);
        } else {
            // A reused fragment receives the new bundle through restoreFromBundle instead of
            // setArguments.
            frag.restoreFromBundle(f);
        }
    }

    /**
     * Show payment method entry
     */
    private void showPaymentFragment(Bundle b) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        setTitleResource(R.string.title_activity_payment);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogBuilder b = new AlertDialogBuilder(PaymentFlowActivity.this);
                b.setTitle(R.string.dialog_cancel_transaction_message_text);
                b.setNegativeButton(R.string.dialog_no, null);
                // Yes releases the transaction manager and the shared transaction. It then exits
                // through startRootWithExitFlag for a url_scheme_flow launch, or otherwise
                // force-starts the stack root without firstStart.
                b.setPositiveButton(R.string.dialog_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TransactionFactory.releaseTransactionManager();
                        CurrentTransactionHolder.clear();
                        if (getIntent().getBooleanExtra("url_scheme_flow", false)) {
                            startRootWithExitFlag();
                        } else {
                            startStackRoot(false, true);
                        }
                    }
                });

                b.show(getSupportFragmentManager());
            }
        });
        String tag = PaymentFragment.TAG;
        PaymentFragment d = (PaymentFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (!ensureFragmentShown(d, tag)) {
            addFragment(PaymentFragment.newInstance(), b, tag);
        } else {


            // setArguments throws IllegalStateException on a fragment whose state is already
            // saved, so it is skipped in that case. restoreState still receives the bundle.
            if (!d.isStateSaved()) {
                d.setArguments(b);
            }

            d.restoreState(b);
        }
    }



    @Override
    protected void onDeviceSelected() {
        // Only the types 2 and 3 start a flow; any other value, including -1, does nothing.
        switch (terminalType) {
            case 2:
            case 3:
                startTerminalFlow(terminalType);
                break;
        }
    }

    /**
     * Start the flow for the given terminal type
     */
    abstract void startTerminalFlow(int terminalType);

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (paymentStep != null) {
            // Finishes directly when the only back-stack entry belongs to the payment-method step.
            // Otherwise Process returns to PaymentMethod and ProcessLater returns to Process with
            // no arguments, and any other step, such as Complete, finishes.
            if (getSupportFragmentManager().getBackStackEntryCount() != 1 || paymentStep != PaymentStep.PaymentMethod) {
                switch (paymentStep) {
                    case Process:
                        showPaymentMethodStep();
                        return;
                    case ProcessLater:
                        showPaymentStep(PaymentStep.Process, null);
                        return;
                }
            }
        }
        finish();
    }

    /**
     * Overrides the NavigationDrawerActivity onCreate method.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A saved bundle restores the step and terminal fields and leaves the transaction as it
        // is. A fresh start reads the step from the intent and creates the transaction if none
        // exists.
        if (b != null) {
            restoreState(b);
        } else {
            paymentStep = (PaymentStep) getIntent().getSerializableExtra("payment_step");
            TransactionData2 t = CurrentTransactionHolder.get();
            if (t == null) {
                t = CurrentTransactionHolder.create();
            }
            // Missing extras default to 0, so a fresh start without amount or tax sets them to 0,
            // even on a transaction that already existed.
            t.setAmount(getIntent().getLongExtra("amount", 0));
            t.setTax(getIntent().getLongExtra("tax", 0));
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        LogHelper.write(logTag, "onRequestPermissionsResult()");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 111 comes from requestAudioPermissions and acts only when every result is granted. 112
        // (the Bluetooth scan) is started by super, so it is not started here again.
        if (requestCode == 111 && allPermissionsGranted(permissions, grantResults)) {
            onPermissionsGranted();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        // saveState writes into b before super stores the view state. restoreState reads the same
        // five keys, so the two must change together; terminalType is not one of those keys.
        super.onSaveInstanceState(saveState(b));
    }

    /**
     * step must be non-null because its name is logged first. PaymentMethod ignores the given
     * arguments and builds a fresh bundle holding only terminal state. Complete gets an empty
     * bundle when the arguments are null.
     */
    protected void showPaymentStep(PaymentStep step, Bundle arguments) {
        this.paymentStep = step;
        LogHelper.write(logTag, "updateUiForPaymentStep() :: " + step.name());
        switch (step) {
            case Process:
                showProcessFragment(addStoredPaymentMethodExtras(arguments));
                break;
            case ProcessLater:
                showProcessLater(addStoredPaymentMethod(arguments));
                break;
            case Complete:
                showPaymentConfirmation(ensureBundle(arguments));
                break;
            case PaymentMethod:
                showPaymentFragment(bundleTerminalState(null));
                break;
            default:
                break;
        }
    }

    /**
     * If both permissions are already held, onPermissionsGranted runs at once. Otherwise the
     * request uses code 111, which onRequestPermissionsResult answers. The rationale dialog only
     * forwards OK or Cancel to the actions supplied by the utility, passing a null view.
     */
    protected void requestAudioPermissions() {
        List<AndroidPermissionUtil.PermissionRequest> requiredPermissions = new ArrayList<>();
        requiredPermissions.add(new AndroidPermissionUtil.PermissionRequest("android.permission.RECORD_AUDIO", null));
        requiredPermissions.add(new AndroidPermissionUtil.PermissionRequest("android.permission.MODIFY_AUDIO_SETTINGS", getString(R.string.payment_reader_no_audio_permissions)));

        if (AndroidPermissionUtil.checkRequestedPermissions(this, requiredPermissions)) {
            onPermissionsGranted();
        } else {
            AndroidPermissionUtil.requestRequiredPermissions(this, requiredPermissions, new AndroidPermissionUtil.PermissionHandler() {
                @Override
                public void showRationaleDialog(String message,
                                                final View.OnClickListener cancelAction,
                                                final View.OnClickListener okAction) {
                    new AlertDialog.Builder(PaymentFlowActivity.this)
                            .setTitle(R.string.label_permissions_request_title)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    okAction.onClick(null);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cancelAction.onClick(null);
                                }
                            })
                            .show();
                }
            }, 111);
        }
    }

    /**
     * Runs once the audio permissions are held; it is empty here.
     */
    protected void onPermissionsGranted() {
    }

    /**
     * Maps ProcessLater, Process and Complete to themselves and any other step to PaymentMethod,
     * then shows the result. When no step is known yet, it asks the presenter to navigate to
     * PaymentMethod instead.
     */
    protected void restorePaymentStep() {
        if (paymentStep != null) {
            PaymentStep pStep = paymentStep;
            switch (pStep) {
                case ProcessLater:
                    pStep = PaymentStep.ProcessLater;
                    break;
                case Process:
                    pStep = PaymentStep.Process;
                    break;
                case Complete:
                    pStep = PaymentStep.Complete;
                    break;
                default:
                    pStep = PaymentStep.PaymentMethod;
                    break;
            }
            showPaymentStep(pStep, null);
        } else {
            paymentPresenter.navigateTo(PaymentStep.PaymentMethod, null);
        }
    }

    protected Bundle ensureBundle(Bundle b) {
        return (b == null) ? new Bundle() : b;
    }

    /**
     * Creates a bundle when given null. It adds the stored card and the store-card flag only when
     * storedPaymentMethod is set. addStoredPaymentMethodExtras has the same body.
     */
    protected Bundle addStoredPaymentMethod(Bundle b) {
        b = (b == null) ? new Bundle() : b;
        if (storedPaymentMethod != null) {
            b.putParcelable("stored_payment_method", storedPaymentMethod);
            b.putBoolean("from_payment_store_card_flow", true);
        }
        return b;
    }

    @Override
    public void closePaymentFlow() {
        finish();
    }

    /**
     * Another payment method is chosen: the reader session is released so that the relaunched
     * payment method step connects again.
     */
    @Override
    public void onChooseAnother() {
        TransactionFactory.releaseTransactionManager();
        paymentController = null;
    }

    protected Bundle addStoredPaymentMethodExtras(Bundle b) {
        b = (b == null) ? new Bundle() : b;
        if (storedPaymentMethod != null) {
            b.putParcelable("stored_payment_method", storedPaymentMethod);
            b.putBoolean("from_payment_store_card_flow", true);
        }
        return b;
    }

    /**
     * Carries the terminal fields to the payment-method fragment. Two of these keys are the same
     * ones saveState uses.
     */
    protected Bundle bundleTerminalState(Bundle b) {
        b = (b == null) ? new Bundle() : b;
        b.putInt("terminal_type", terminalType);
        b.putBoolean("terminal_connected", terminalConnected);
        b.putString("terminal_display_message", terminalDisplayMessage);
        return b;
    }

    /**
     * Sets payingByTokenizedCard and, in the store-card case, storedPaymentMethod. It then shows
     * the step named in the intent, or finishes when no step is given.
     */
    protected void readIntentExtras(Intent i) {
        payingByTokenizedCard = i.getBooleanExtra("paying_by_tokenized_card", false);
        // This local variable, not the field of the same name, chooses the branch and is written
        // into the bundle; the field is not changed here.
        boolean fromStoreCardFlow = i.getBooleanExtra("from_sales_rep_store_card_flow", false);

        PaymentStep step = (PaymentStep) i.getSerializableExtra("payment_step");
        if (!fromStoreCardFlow) {
            // Outside the store-card flow, the amount and tax of an existing transaction change
            // only for extras that are present. When there is no transaction, nothing changes.
            if (CurrentTransactionHolder.get() != null) {
                TransactionData2 t = CurrentTransactionHolder.get();
                if (i.hasExtra("tax")) {
                    t.setTax(i.getLongExtra("tax", 0));
                }
                if (i.hasExtra("amount")) {
                    t.setAmount(i.getLongExtra("amount", 0));
                }
            }
        } else {
            storedPaymentMethod = (OfflineCard) i.getParcelableExtra("stored_payment_method_data");
            // A missing card becomes an empty OfflineCard, so the later Process and ProcessLater
            // arguments still carry a stored method.
            if (storedPaymentMethod == null) {
                storedPaymentMethod = new OfflineCard();
            }
        }
        Bundle b = new Bundle();
        b.putBoolean("is_paying_by_tokenized_card", payingByTokenizedCard);
        b.putBoolean("from_payment_store_card_flow", fromStoreCardFlow);

        if (step != null) {
            showPaymentStep(step, b);
        } else {
            finish();
        }
    }

    /**
     * Any progress dialog is dismissed first. The is_emv_flow flag then travels with the
     * stored-method extras that showPaymentStep adds for Process.
     */
    protected void startEmvProcess() {
        dismissProgressDialog();

        Bundle b = new Bundle();
        b.putBoolean("is_emv_flow", true);
        showPaymentStep(PaymentStep.Process, b);
    }

    /**
     * Show payment step screen
     */
    private void showPaymentMethodStep() {
        CardActionState cardAction = CardActionState.Inserted;
        showPaymentStep(PaymentStep.PaymentMethod, null);
    }

    /**
     * Fills the bundle passed in by onSaveInstanceState and returns it for the super call.
     */
    private Bundle saveState(Bundle b) {
        b.putBoolean("terminal_connected", terminalConnected);
        b.putBoolean("waiting_for_card_removal_decision", waitingForCardRemoval);
        b.putString("terminal_display_message", terminalDisplayMessage);
        b.putSerializable("card_action_state", cardActionState);
        b.putSerializable("payment_step", paymentStep);
        return b;
    }

    /**
     * Show a payment page fragment
     */
    private void addFragment(BaseFragment frag, Bundle b, String fragmentTag) {
        // replace with addToBackStack under the fragment tag names the back-stack entry, and
        // ensureFragmentShown later pops to that name.
        frag.setArguments(b);
        frag.setPresenter(paymentPresenter);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, frag, fragmentTag).addToBackStack(fragmentTag).commit();
    }

    protected void restoreState(Bundle b) {
        terminalConnected = b.getBoolean("terminal_connected");
        waitingForCardRemoval = b.getBoolean("waiting_for_card_removal_decision");
        terminalDisplayMessage = b.getString("terminal_display_message");
        cardActionState = (CardActionState) b.getSerializable("card_action_state");
        paymentStep = (PaymentStep) b.getSerializable("payment_step");
    }

    /**
     * Compares each result with -1, the value of PackageManager.PERMISSION_DENIED. It walks
     * permissions.length entries, so empty arrays return true.
     */
    private boolean allPermissionsGranted(final String[] permissions, final int[] grantResults) {
        for (int index = 0; index < permissions.length; index++) {
            if (grantResults[index] == -1) {
                return false;
            }
        }
        return true;
    }
}
