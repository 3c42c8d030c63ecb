/*
 * Builds and shows a titleless dialog from one inflated layout holding a title, a message, a list
 * and two buttons. The builder's setters configure those views directly and return the builder.
 * show() creates the fragment, hands it the layout and adds it through a fragment transaction.
 * onCreateDialog then installs the layout in a dialog with a transparent background. Button and
 * list clicks run the stored listener and then dismiss the fragment that show() created, so show()
 * must run before any click. The fragment retains its instance, so the layout survives
 * configuration changes.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norsalio.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Default tag used by show(FragmentManager).
     */
    public static final String TAG = AlertDialogFragment.class.getSimpleName();

    /**
     * The builder's layout. It is stored before any dialog exists and is installed by
     * onCreateDialog only when it is non-null.
     */
    private View contentView;

    /**
     * Kept so onDestroyView can detach the layout from this dialog.
     */
    private Dialog dialog;

    public static class AlertDialogBuilder {

        public enum ContentType {Message, List}

        /**
         * Index 0 is the left button and index 1 is the right; setLeftButton and setRightButton
         * rely on this order.
         */
        private ArrayList<Button> buttons = new ArrayList<Button>();
        /**
         * Parallel to buttons and always the same size; a null slot means the button has no
         * listener of its own.
         */
        private ArrayList<View.OnClickListener> buttonListeners = new ArrayList<View.OnClickListener>();
        /**
         * Copied to the fragment only inside show(), so changing it after show() has no effect.
         */
        private boolean cancelable = true;
        /**
         * Set only by show(); the click handlers dismiss through it, so they rely on show() having
         * run.
         */
        private AlertDialogFragment fragment;
        private Context context;
        private TextView titleView;
        private TextView messageView;
        private LinearLayout layout;
        private ContentType type;
        private ListView listView;
        private List<CharSequence> items;
        private ItemSelectedListener itemListener;

        /**
         * Returns void, unlike the other setters, so it cannot be chained.
         */
        public void setCancelable(boolean cancelType) {
            this.cancelable = cancelType;
        }

        public AlertDialogBuilder(Context context) {
            this.context = context;
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            // Inflates the dialog layout into the vertical container, which is later handed to the
            // fragment as its content view.
            View.inflate(context, R.layout.alert_dialog_box, layout);

            titleView = layout.findViewById(R.id.alertTitle);
            messageView = layout.findViewById(R.id.alertMessage);
            listView = layout.findViewById(R.id.list_items);

            buttons.add((Button) layout.findViewById(R.id.alertLeftButton));
            buttons.add((Button) layout.findViewById(R.id.alertRightButton));

            // Hides both buttons until a setter shows them, and fills one null listener slot per
            // button so setButton can replace slots 0 and 1 by index.
            for (int i = 0; i < buttons.size(); i++) {
                buttons.get(i).setVisibility(View.GONE);
                buttonListeners.add(null);
            }

            // The message stays hidden until setMessage is called.
            messageView.setVisibility(View.GONE);
        }

        /**
         * Receives the tapped row's position and its label text.
         */
        public interface ItemSelectedListener {
            void onItemSelected(int position, String itemLabel);
        }

        private  void setButtonRes(int buttonIndex, int labelResId, View.OnClickListener listener) {
            setButton(buttonIndex, context.getResources().getString(labelResId), listener);
        }

        private void setButton(int buttonIndex, String label, View.OnClickListener listener) {
            Button button = buttons.get(buttonIndex);
            button.setVisibility(View.VISIBLE);
            button.setText(label);
            button.setOnClickListener(listener);

            // Remove then add at the same index replaces the slot while keeping the list two
            // entries long and matched to buttons.
            buttonListeners.remove(buttonIndex);
            buttonListeners.add(buttonIndex, listener);
            // Runs the stored listener of the clicked button, then dismisses the dialog.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Finds which button was tapped by matching the clicked view against the
                    // button list, then looks up that slot's listener; a null listener still
                    // dismisses.
                    int found = buttons.indexOf(v);
                    if (found >= 0 && buttonListeners.get(found) != null) {
                        buttonListeners.get(found).onClick(v);
                    }
                    fragment.dismiss();
                }
            });
        }

        /**
         * Sets the items shown in the list.
         */
        public AlertDialogBuilder setItems(List<String> items, ItemSelectedListener listener) {

            this.items = this.items;
            this.itemListener = listener;

            // Stays null when items is null, so the call at the end also removes any earlier
            // row-click handler.
            AdapterView.OnItemClickListener clickListener = null;
            if(items == null) {
                listView.setAdapter(null);
            }
            else {
                // Each row uses common_list_item. Whether the list is visible is decided by
                // setType, not here.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        context, R.layout.common_list_item, items);
                listView.setAdapter(adapter);
                clickListener = new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Reads the label back from the adapter, so the listener gets the same
                        // string that was shown.
                        String item = (String) parent.getItemAtPosition(position);
                        if (itemListener != null) {
                            itemListener.onItemSelected(position, item);
                        }

                        // Any row tap dismisses the dialog, with or without an item listener.
                        fragment.dismiss();
                    }

                };
            }

            listView.setOnItemClickListener(clickListener);

            return this;
        }

        /**
         * Left button is slot 0; the label comes from a string resource.
         */
        public AlertDialogBuilder setLeftButton(int labelId, View.OnClickListener clickListener) {
            setButtonRes(0, labelId, clickListener);
            return this;
        }

        public AlertDialogBuilder setLeftButton(String label, View.OnClickListener clickListener) {
            setButton(0, label, clickListener);
            return this;
        }

        /**
         * Resolves the resource to text and makes the message visible.
         */
        public AlertDialogBuilder setMessage(int messageResId) {
            messageView.setText(context.getResources().getString(messageResId));
            messageView.setVisibility(View.VISIBLE);
            return this;
        }

        public AlertDialogBuilder setMessage(String message) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
            return this;
        }

        /**
         * Only ContentType.List shows the list; Message, or null, hides it.
         */
        public AlertDialogBuilder setType(ContentType type) {
            this.type = type;
            listView.setVisibility(type == ContentType.List ? View.VISIBLE : View.GONE);
            return this;
        }

        /**
         * Negative is an alias for the left button.
         */
        public AlertDialogBuilder setNegativeButton(int labelId, View.OnClickListener listener) {
            setLeftButton(labelId, listener);
            return this;
        }

        /**
         * Positive is an alias for the right button; it resolves the label here and then uses the
         * String overload.
         */
        public AlertDialogBuilder setPositiveButton(int labelId, View.OnClickListener listener) {
            setRightButton(context.getResources().getString(labelId), listener);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(String label, View.OnClickListener listener) {
            setRightButton(label, listener);
            return this;
        }

        public AlertDialogBuilder setRightButton(int labelId, View.OnClickListener clickListener) {
            setButtonRes(1, labelId, clickListener);
            return this;
        }

        public AlertDialogBuilder setRightButton(String label, View.OnClickListener clickListener) {
            setButton(1, label, clickListener);
            return this;
        }

        /**
         * Always shows the title, unlike the String overload.
         */
        public AlertDialogBuilder setTitle(int titleResId) {
            titleView.setText(titleResId);
            titleView.setVisibility(View.VISIBLE);
            return this;
        }

        /**
         * A null or empty title hides the title view instead of showing blank text.
         */
        public AlertDialogBuilder setTitle(String title) {
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
            return this;
        }

        public AlertDialogFragment show(FragmentManager fragmentManager) {
            return show(fragmentManager, TAG);
        }

        /**
         * Creates a new fragment on each call. If the transaction throws IllegalStateException,
         * for example when committing after the activity's state is saved, the fragment is still
         * returned but is never added.
         */
        public AlertDialogFragment show(FragmentManager fragmentManager, String tag) {
            fragment = new AlertDialogFragment();
            fragment.setCancelable(cancelable);

            try {
                fragment.setContentView(layout);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(fragment, tag);
                transaction.commit();
            } catch(IllegalStateException ex) {
                // Ignored: the dialog is simply not shown.
            }
            return fragment;
        }
    }

    /**
     * Only stores the view; it takes effect in onCreateDialog, so it must be called before the
     * dialog is created.
     */
    public void setContentView(View view) {
        contentView = view;
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops the dialog from reporting a
        // dismissal while its view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        // Swaps in an empty view so the builder's layout leaves this dialog and can become the
        // content of the next dialog after recreation, because a view can have only one parent.
        dialog.setContentView(new View(getActivity()));
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps contentView and the other fields across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (contentView != null) {
            dialog.setContentView(contentView);
        }

        // The transparent window background lets the layout's own background and shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

}
