/*
 * Supplies four lists for the supported card readers: accessibility descriptions, display names,
 * and "on" and "off" icon resource ids. Every list holds four entries in the same reader order, so
 * index i refers to the same reader in each list and callers can pair them by position.
 */
package app.payment.util;

import android.content.Context;

import com.norsalio.mobile.R;

import java.util.ArrayList;
import java.util.List;

public final class ReaderResources {
    /**
     * This is a shared static cache, filled once. Every caller gets this same mutable list back,
     * not a copy.
     */
    private static final List<String> supportedReaderDescriptions = new ArrayList<>();

    public static List<String> supportedReaderDescriptions(Context context) {
        // The list is filled only while it is empty, so its strings are resolved with the first
        // caller's context and stay cached after that.
        if (supportedReaderDescriptions.size() == 0) {
            supportedReaderDescriptions.add(context.getString(R.string.supported_reader_1_roampay_content_description));
            supportedReaderDescriptions.add(context.getString(R.string.supported_reader_2_syvivia_content_description));
            supportedReaderDescriptions.add(context.getString(R.string.supported_reader_3_chipper_2x_bt_content_description));
            supportedReaderDescriptions.add(context.getString(R.string.supported_reader_4_moby_3000_content_description));
        }

        return supportedReaderDescriptions;
    }

    /**
     * Unlike the description cache, this builds a new list on each call. Its order matches the
     * names and the descriptions.
     */
    public static ArrayList<Integer> readerOnIcons() {
        ArrayList<Integer> list = new ArrayList<>();
        list.add(R.drawable.ic_device_1_on);
        list.add(R.drawable.ic_device_2_on);
        list.add(R.drawable.ic_device_3_on);
        list.add(R.drawable.ic_device_4_on);
        return list;
    }

    /**
     * This gives the "off" counterparts of readerOnIcons, in the same order.
     */
    public static ArrayList<Integer> readerOffIcons() {
        ArrayList<Integer> list = new ArrayList<>();
        list.add(R.drawable.ic_device_1_off);
        list.add(R.drawable.ic_device_2_off);
        list.add(R.drawable.ic_device_3_off);
        list.add(R.drawable.ic_device_4_off);
        return list;
    }

    /**
     * This is also rebuilt on each call. It gives the display names in the same four-reader order.
     */
    public static ArrayList<String> supportedReaderNames(Context context) {
        ArrayList<String> list = new ArrayList<>();
        list.add(context.getString(R.string.supported_reader_1_roampay));
        list.add(context.getString(R.string.supported_reader_2_syvivia));
        list.add(context.getString(R.string.supported_reader_3_chipper_2x_bt));
        list.add(context.getString(R.string.supported_reader_4_moby_3000));
        return list;
    }
}
