/*
 * Shows the amount, tax and total for a payment, or a store-card-only layout, together with the
 * card reader's status, and offers buttons to key in a card, use a stored card, send an invoice,
 * change the reader or start a Bluetooth scan. onCreate reads amount, tax and event settings from
 * the host activity's intent before onCreateView inflates the layout. bindViews then wires the
 * views, loads the theme colors and sets viewCreated, after which readSavedState applies reader
 * state taken from the fragment arguments. Clicks go through onClick to the start methods, which
 * set the card entry mode on the inherited paymentController and launch activities carrying the
 * activity's extras.
 */
package app.payment;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.ui.CreateInvoiceActivity;
import com.norsalio.mobile.ui.KeyInCardActivity;
import com.norsalio.mobile.ui.PaymentActivity;
import com.norsalio.mobile.ui.SelectReaderActivity;
import com.norsalio.mobile.ui.StoredActivity;
import com.norsalio.sdk.transaction.utils.LogHelper;

import java.util.List;

import app.payment.util.CardReadStatusText;
import app.payment.util.InvoiceButtonHelper;
import app.payment.util.PaymentUtils;
import app.payment.util.ReaderResources;
import app.payment.util.TransactionFactory;
import app.ui.AlertDialogFragment;
import flow.CardEntryMode;
import controller.PaymentController;
import payment.Receipt2;

public class PaymentFragment extends BaseFragment implements View.OnClickListener {

    private ImageView readerImage;
    private ImageView readerStatusImage;

    /**
     * Read from the activity intent in onCreate, defaulting to 0, and passed on to the key-in and
     * stored-card screens.
     */
    private long amount;
    private long tax;

    /**
     * Its extras are merged into the next key-in or stored-card launch, then cleared so they are
     * applied only once.
     */
    private Intent extraIntent;

    private TextView readerStatusText;
    private TextView readerStatus;
    private Button keyInCardButton;
    private Button storedButton;
    private Button sendInvoiceButton;
    private Button scanButton;
    private TextView readerChangeText;
    private AlertDialogFragment dialog;
    /**
     * Set at the end of bindViews; readSavedState checks it so it does not update views before
     * they are bound.
     */
    private boolean viewCreated;

    private boolean terminalConnected;
    /**
     * -1 means no reader type is known, and updateReaderState then changes nothing; other values
     * index the ReaderResources lists.
     */
    private int terminalType = -1;
    private String displayMessage;
    /**
     * Holds RGB with the alpha byte cleared by loadThemeColors, so it formats as six hex digits.
     */
    private int textColor;
    private Drawable notReadyIcon;
    private Drawable readyIcon;

    private String eventId;
    private boolean shouldSetEventId = false;

    public static final String TAG = PaymentFragment.class.getCanonicalName();

    /**
     * Types 0 and 1 depend on TSYSApplication readiness, and types 2 and 3 get the Bluetooth
     * message. Any other type returns null. textColor must already be loaded, which bindViews does
     * before any reader state is applied.
     */
    private String getReaderStatusMessage(int readerType) {
        String result = null;
        switch (readerType) {
            case 0:
            case 1:
                if (TSYSApplication.getInstance().isReady()) {
                    // The "COLOR" placeholder is replaced with the text color as six lowercase hex
                    // digits, e.g. textColor 0x00333333 gives "333333".
                    result = getString(R.string.payment_not_reader_connected).replace("COLOR", "" + String.format("%06x", textColor));
                } else {
                    result = getString(R.string.payment_reader_no_audio_permissions);
                }
                break;
            case 2:
            case 3:
                result = getString(R.string.payment_reader_not_connected_bluetooth);
                break;
        }
        return result;
    }

    private void requestBtScan() {
        LogHelper.write(TAG, "handleBtScanRequested()");
        ((PaymentActivity) getActivity()).requestBluetoothScan();
    }

    private void startReaderSelection() {
        Receipt2 e = new Receipt2("ProcessPayment", "Payment", "TapNotCorrectReader");
        TSYSApplication.getInstance().trackEvent(e);

        // Without a controller, the transaction manager is released directly instead.
        if (paymentController != null) {
            paymentController.reset();
        } else {
            TransactionFactory.releaseTransactionManager();
        }

        Intent i = new Intent(getActivity(), SelectReaderActivity.class);
        i.putExtra("from_payment", true);
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            i.putExtras(extras);
        }
        // Started on the activity, so result code 100 comes back to the activity and not to this
        // fragment.
        getActivity().startActivityForResult(i, 100);
    }

    private void startKeyInCard() {
        paymentController.setCardEntryMode(CardEntryMode.MANUAL);
        Receipt2 e = new Receipt2("ProcessPayment", "Payment", "KeyInCardButton");
        TSYSApplication.getInstance().trackEvent(e);

        Intent i = new Intent(getActivity(), KeyInCardActivity.class);
        i.putExtra("amount", amount);
        i.putExtra("tax", tax);

        // These extras go in before the activity's extras, so on a key clash the activity's value
        // wins.
        if (extraIntent != null) {
            i.putExtras(extraIntent);
            extraIntent = null; // no longer needed
        }

        // This also re-adds "amount" and "tax", but they carry the same values onCreate read from
        // this intent.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            i.putExtras(extras);
        }

        // Request code 125; the stored-card flow uses 123 and reader selection uses 100.
        getActivity().startActivityForResult(i, 125);
    }

    private void startInvoice() {
        // The entry mode is set and the controller reset even when the minimum check below then
        // blocks the invoice.
        paymentController.setCardEntryMode(CardEntryMode.TEXT_INVOICE);
        paymentController.reset();

        // For example, amount 80 and tax 15 give 95, which is under 100, so an error dialog is
        // shown and no invoice screen opens.
        if ((amount + tax) < 100) {
            AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(getContext());
            builder.setTitle(String.format(getString(R.string.dialog_error)));
            builder.setMessage(getString(R.string.invoice_minimum_amount));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show(getFragmentManager());
        } else {
            Intent i = new Intent(getActivity(), CreateInvoiceActivity.class);
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                i.putExtras(extras);
            }
            // Launched without a request code, unlike the other flows, so no result is delivered
            // back.
            startActivity(i);
        }
    }

    private void startStoredCard() {
        paymentController.setCardEntryMode(CardEntryMode.STORED_CARD);
        paymentController.reset();

        Receipt2 e = new Receipt2("ProcessPayment", "Payment", "StoredCardButton");
        e.withNote("StoredCardButton");
        TSYSApplication.getInstance().trackEvent(e);

        Intent i = new Intent(getActivity(), StoredActivity.class);
        i.putExtra("in_payment_flow", true);
        i.putExtra("amount", amount);
        i.putExtra("tax", tax);
        if (extraIntent != null) {
            i.putExtras(extraIntent);
            extraIntent = null; // no longer needed
        }

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            i.putExtras(extras);
        }

        getActivity().startActivityForResult(i, 123);
    }

    public static PaymentFragment newInstance() {
        return new PaymentFragment();
    }

    /**
     * Two-step lookup: the textViewStyle resource of AppTheme_Light is resolved first, then that
     * style's textColor is read, falling back to white.
     */
    private void loadThemeColors(View rootView) {
        Context context = rootView.getContext();
        TypedArray a = context.obtainStyledAttributes(R.style.AppTheme_Light, new int[]{android.R.attr.textViewStyle});
        int textAppearanceId = a.getResourceId(0, 0);
        TypedArray appearance = context.obtainStyledAttributes(textAppearanceId, new int[]{android.R.attr.textColor});
        textColor = appearance.getColor(0, Color.WHITE);
        // Remove alpha channel
        textColor = textColor << 8 >>> 8;
        TypedArray b = context.obtainStyledAttributes(R.style.AppTheme_Light, new int[]{R.attr.status_reader_not_ready, R.attr.status_reader_ready});
        notReadyIcon = b.getDrawable(0);
        readyIcon = b.getDrawable(1);
        // All three TypedArrays are recycled once the drawables and color have been read.
        b.recycle();
        appearance.recycle();
        a.recycle();
    }

    /**
     * Null input and missing keys leave the current field values untouched. The view is refreshed
     * only once bindViews has run.
     */
    private void readSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("terminal_connected")) {
                terminalConnected = savedInstanceState.getBoolean("terminal_connected");
            }
            if (savedInstanceState.containsKey("terminal_display_message")) {
                displayMessage = savedInstanceState.getString("terminal_display_message");
            }
            if (savedInstanceState.containsKey("terminal_type")) {
                terminalType = savedInstanceState.getInt("terminal_type");
            }
            if (viewCreated) {
                updateReaderState();
            }
        }
    }

    /**
     * When mobile swipe is unavailable, the whole reader section and the "or" label are hidden and
     * a spacer keeps the layout balanced.
     */
    private void updateNoSwiperLayout(View rootView) {
        if (!TSYSApplication.getInstance().isReady()) {
            readerStatusText.setText(R.string.payment_reader_no_audio_permissions);
        }

        if (!PaymentUtils.isMobileCardSwipeAvailable()) {
            readerImage.setVisibility(View.GONE);
            readerStatusText.setVisibility(View.INVISIBLE);
            readerStatusImage.setVisibility(View.GONE);
            readerStatus.setVisibility(View.GONE);
            rootView.findViewById(R.id.payment_reader_change).setVisibility(View.GONE);
            rootView.findViewById(R.id.label_or).setVisibility(View.GONE);
            rootView.findViewById(R.id.space_for_no_swiper_layout_change).setVisibility(View.VISIBLE);
        }
    }

    /**
     * terminalType is used directly as an index into the description and icon lists, so it must be
     * within their range.
     */
    private void updateReaderState() {
        if (terminalType != -1) {
            List<String> descriptions = ReaderResources.supportedReaderDescriptions(requireContext());
            if (descriptions.size() != 0) {
                readerImage.setContentDescription(descriptions.get(terminalType));
            }

            if (terminalConnected) {
                // set image on
                readerImage.setImageResource(ReaderResources.readerOnIcons().get(terminalType));
                // set status image OK and visible
                readerStatusImage.setImageDrawable(readyIcon);
            } else {
                // set image off
                readerImage.setImageResource(ReaderResources.readerOffIcons().get(terminalType));
                // set status image X
                readerStatusImage.setImageDrawable(notReadyIcon);
                // This may set null text when the type is outside 0 to 3, because
                // getReaderStatusMessage returns null for those types.
                readerStatusText.setText(getReaderStatusMessage(terminalType));
            }

            // The scan button appears only for types 2 and 3, the same types that get the
            // Bluetooth status message.
            scanButton.setVisibility( (terminalType == 2 ||
                    terminalType == 3 ) ? View.VISIBLE : View.GONE);

            // Runs last so that a non-empty display message overrides whatever status text was set
            // above.
            if (!TextUtils.isEmpty(displayMessage)) {
                readerStatusText.setText(displayMessage);
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PaymentUtils.isMobileCardSwipeAvailable();

        // Dismissed and dropped with the view, so no dialog refers to a destroyed view.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so the key-in and stored buttons follow the current network
        // state; the invoice button is not affected.
        boolean networkAvailable = PaymentUtils.isNetworkConnected(getActivity());
        keyInCardButton.setEnabled(networkAvailable);
        storedButton.setEnabled(networkAvailable);
    }

    protected void bindViews(View rootView) {
        readerImage = rootView.findViewById(R.id.payment_reader_image);
        readerStatusImage = rootView.findViewById(R.id.payment_reader_status_image);
        readerStatusText = rootView.findViewById(R.id.payment_reader_status_text);
        readerStatus = rootView.findViewById(R.id.reader_status);
        keyInCardButton = rootView.findViewById(R.id.paymentKeyInCardButton);
        storedButton = rootView.findViewById(R.id.paymentStoredButton);
        sendInvoiceButton = rootView.findViewById(R.id.btn_send_invoice);
        readerChangeText = rootView.findViewById(R.id.payment_reader_change);
        scanButton = rootView.findViewById(R.id.btn_scan);
        // This fragment is the single click listener, and onClick separates the buttons by view
        // id.
        setClickListeners(this, keyInCardButton, storedButton, sendInvoiceButton, readerChangeText, scanButton);

        updateNoSwiperLayout(rootView);

        // Update the layout according to the flow. If the flow is a "store card" flow, and not a payment,
        // then we need to hide the amount and sales tax fields.
        if (PaymentUtils.isStoreCardOnly(rootView.getContext())) {
            if (paymentController != null) {
                paymentController.setTitle(getString(R.string.title_store_card));
            }

            // View Change: Hide fields
            rootView.findViewById(R.id.payment_amounts_view).setVisibility(View.GONE);

            keyInCardButton.setVisibility(View.GONE);
            storedButton.setVisibility(View.GONE);
            sendInvoiceButton.setVisibility(View.GONE);

            // The active event id replaces the intent's event id only when the intent asked for
            // it.
            if (shouldSetEventId) {
                eventId = PaymentUtils.getActiveEventId();
            }
        } else {
            // update amount
            long totalAmount = (amount + tax);
            TextView amountView =  rootView.findViewById(R.id.payment_amount_value_text);
            CardReadStatusText.showFormattedAmount(rootView.getContext(), amountView, amount);
            TextView totalView =  rootView.findViewById(R.id.payment_total_value_text);
            CardReadStatusText.showFormattedAmount(rootView.getContext(), totalView, totalAmount);

            // update tax
            if (tax == 0) {
                rootView.findViewById(R.id.payment_sales_tax_value_text).setVisibility(View.GONE);
                rootView.findViewById(R.id.payment_sales_tax_static_text).setVisibility(View.GONE);
            }
            else {
                TextView taxView =  rootView.findViewById(R.id.payment_sales_tax_value_text);
                CardReadStatusText.showFormattedAmount(rootView.getContext(), taxView, tax);
            }

        }

        InvoiceButtonHelper.applyInvoiceLabel(rootView.getContext(), TSYSApplication.getInstance().getSession(), sendInvoiceButton);
        // Must run before viewCreated is set, because reader state applied after that reads
        // textColor and the status icons.
        loadThemeColors(rootView);
        viewCreated = true;
    }

    /**
     * Lets the owner push reader state at any time; the views change only if they are already
     * bound.
     */
    public void restoreState(Bundle savedInstanceState) {
        readSavedState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.paymentKeyInCardButton:
                startKeyInCard();
                break;
            case R.id.paymentStoredButton:
                startStoredCard();
                break;
            case R.id.btn_send_invoice:
                startInvoice();
                break;
            case R.id.payment_reader_change:
                startReaderSelection();
                break;
            case R.id.btn_scan:
                // The last case, so having no break does not fall into anything.
                requestBtScan();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Enforced here because requestBtScan casts getActivity() to PaymentActivity.
        if (!(context instanceof PaymentActivity)) {
            throw new IllegalStateException("Context must be an instance of : " + PaymentActivity.class.getCanonicalName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so bindViews sees the amounts read here. A missing extra gives
        // 0, null or false.
        Intent intent = getActivity().getIntent();
        this.amount = intent.getLongExtra("amount", 0);
        this.tax = intent.getLongExtra("tax", 0);
        this.eventId = intent.getStringExtra("event_id");
        this.shouldSetEventId = intent.getBooleanExtra("extra_should_set_event_id", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_payment_type, container, false);
        bindViews(rootView);

        // Apply the reader state passed in the fragment arguments
        readSavedState(getArguments());
        return rootView;
    }

}
