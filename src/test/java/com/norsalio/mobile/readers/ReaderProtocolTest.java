/*
 * Checks the reader protocol layer under Robolectric. Command frames from the builder are compared
 * as hex strings, and replies built by hand as byte arrays are fed to the parser and to
 * CardResponse, with the resulting maps checked key by key. One test drives a reader over a
 * CommunicationManager, first with no adapter and then with one. It collects each asynchronous
 * reply into a queue through the collect callback and waits up to two seconds for it. The last
 * test calls the controller's static decision methods directly, and concat assembles the
 * multi-part replies.
 */
package com.norsalio.mobile.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import callbacks.ResponseCallback;
import config.DeviceInfo;
import constants.ReaderModel;
import device.connection.Moby3000DeviceManager;
import device.connection.VellerelCommandBuilder;
import device.connection.VellerelResponseParser;
import device.terminal.ReaderTerminalController;
import gatewaymessages.GatewayResponse;
import gatewaytypes.GatewayAction;
import models.Aid;
import terminaltypes.TerminalResponseCode;
import terminaltypes.TerminalStatus;
import types.CommandCode;
import types.DataKey;
import types.ErrorCode;
import types.ResponseType;
import util.HexUtils;
import vellerel.CardResponse;
import vellerel.CommunicationAdapter;
import vellerel.CommunicationManager;
import x5.CardEvent;
import x5.ChannelType;
import x5.ResponseStatus;

/**
 * The reader protocol: the frames the builder makes, how the parser reads replies, status words and
 * errors, and the controller rules the card sessions rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReaderProtocolTest {

    @Test
    public void builderFramesCarryHeaderLengthAndData() {
        // DOL list: tag and declared length per key; the contactless codes are 03 (response) and 04 (online)
        List<DataKey> dol = Arrays.asList(DataKey.PAN, DataKey.CardExpDate, DataKey.CardHolderName);
        // Traced: FF8107, two 00 bytes, then 08, the count of the eight bytes of tag-length pairs
        // that follow (two for the first key, three each for the other two), then a closing 00.
        // The third pair declares 1A, that is 26, which matches the 26-byte name padding in the
        // parser test.
        assertEquals("FF81070000085A0A5F24035F201A00",
                VellerelCommandBuilder.buildConfigureDolListCommand(CommandCode.ConfigureAmountDOLData, dol));
        // Same list with a different code; only the prefix is checked, so this shows the code
        // alone picks the byte after FF8107.
        assertTrue(VellerelCommandBuilder.buildConfigureDolListCommand(CommandCode.ConfigureContactlessResponseDOLData, dol)
                .startsWith("FF810703"));
        // A code that is not a DOL-configuration command yields null rather than a frame, so a
        // caller has to check for null before sending.
        assertNull(VellerelCommandBuilder.buildConfigureDolListCommand(CommandCode.GenerateBeep, dol));

        // EMV start: TLV in template order, P2 00 unless given, one-byte lengths, trailing 00
        EnumMap<DataKey, Object> start = new EnumMap<>(DataKey.class);
        start.put(DataKey.Command, CommandCode.EMVStartTransaction);
        start.put(DataKey.TransactionType, "00");
        start.put(DataKey.AmountAuthorized, "000000002000");
        // Traced: FF8110, the P2 byte 00, another 00, then 0C (12). That covers 9F02 06 plus the
        // six amount bytes (nine bytes) and 9C 01 00 (three bytes), then the trailing 00. An
        // EnumMap iterates in enum order regardless of put order, so the frame order comes from
        // the builder's template.
        assertEquals("FF811000000C9F02060000000020009C010000",
                VellerelCommandBuilder.buildTransactionCommand(ReaderModel.MOBY3000, start));
        // Reuses the same map; the given value shows up in the byte right after FF8110 instead of
        // 00.
        start.put(DataKey.P2Field, "01");
        assertTrue(VellerelCommandBuilder.buildTransactionCommand(ReaderModel.MOBY3000, start).startsWith("FF81100100"));

        // application choice and AID list
        EnumMap<DataKey, Object> choice = new EnumMap<>(DataKey.class);
        choice.put(DataKey.ApplicationIdentifier, "A0000000031010");
        // Traced: FF8112, 00 00, length 07 for the seven AID bytes, the AID itself, then the
        // closing 00.
        assertEquals("FF8112000007A000000003101000", VellerelCommandBuilder.buildApplicationIdCommand(choice));
        // Traced: length 0F (15) is one count byte 02 plus two seven-byte AIDs; the second and
        // third Aid constructor arguments do not appear in the frame.
        assertEquals("FF810000000F02A0000000031010A000000004101000", VellerelCommandBuilder.buildAidListCommand(
                CommandCode.SubmitAIDsList, Arrays.asList(new Aid("A0000000031010", "1", "V"), new Aid("A0000000041010", "2", "M"))));
    }

    @Test
    public void parserReadsDolValuesInListOrder() {
        List<DataKey> dol = Arrays.asList(DataKey.PAN, DataKey.CardExpDate, DataKey.CardHolderName, DataKey.PANSequenceNumber);
        // Zero bytes pad the name to the 26 declared for it; the assertion below shows the padding
        // is dropped from the parsed value.
        byte[] name = Arrays.copyOf("PAT DOE".getBytes(), 26);
        // After a three-byte prefix the values follow in list order: eight PAN bytes, three expiry
        // bytes, the 26-byte name, one sequence-number byte.
        byte[] reply = concat(HexUtils.toBytes("00" + "0008" + "4111111111111111" + "281231"), name, HexUtils.toBytes("01"));
        // The four null arguments are tolerated on this path, since only the list and the reply
        // bytes are needed to read a DOL reply.
        EnumMap<DataKey, Object> map = VellerelResponseParser.parseEmvResponse(CommandCode.EMVStartTransaction,
                dol, null, null, null, null, reply);
        assertEquals(ResponseType.CONTACT_AMOUNT_DOL, map.get(DataKey.ResponseType));
        assertEquals("4111111111111111", map.get(DataKey.PAN));
        assertEquals("281231", map.get(DataKey.CardExpDate));
        assertEquals("PAT DOE", map.get(DataKey.CardHolderName));
        // A one-byte value comes back as its two-digit hex string, unlike the name, which is read
        // as text.
        assertEquals("01", map.get(DataKey.PANSequenceNumber));
        // A reply that parses carries no ResponseCode at all; only failures set one, as the next
        // two checks show.
        assertEquals(null, map.get(DataKey.ResponseCode));

        // a DOL reply with no configured list is an error, not a crash
        EnumMap<DataKey, Object> noList = VellerelResponseParser.parseEmvResponse(CommandCode.EMVTransactionData,
                null, null, null, null, null, HexUtils.toBytes("01AA"));
        assertEquals(ResponseStatus.Error, noList.get(DataKey.ResponseCode));
        // an empty reply is an error
        assertEquals(ResponseStatus.Error, VellerelResponseParser.parseEmvResponse(CommandCode.EMVStartTransaction,
                dol, null, null, null, null, new byte[0]).get(DataKey.ResponseCode));
    }

    @Test
    public void parserReadsApplicationListsAndLongTracks() {
        // Each application is a length byte and that many AID bytes, then a length byte and that
        // many name characters; the second entry uses lengths 07 and 8.
        byte[] aids = concat(HexUtils.toBytes("0102" + "07A0000000031010"), new byte[] {4}, "VISA".getBytes(),
                HexUtils.toBytes("01" + "07A0000000032010"), new byte[] {8}, "ELECTRON".getBytes(), HexUtils.toBytes("02"));
        // The map value is untyped, hence the unchecked cast to a list of Aid.
        @SuppressWarnings("unchecked")
        List<Aid> list = (List<Aid>) VellerelResponseParser.parseEmvResponse(CommandCode.EMVStartTransaction,
                null, null, null, null, null, aids).get(DataKey.ListOfApplicationIdentifiers);
        // Entries are kept in reply order, so index 1 is the second application.
        assertEquals(2, list.size());
        assertEquals("A0000000032010", list.get(1).getHexValue());
        assertEquals("ELECTRON", list.get(1).getName());

        // a track of 200 characters: its length byte 0xC8 is read unsigned
        StringBuilder track = new StringBuilder("%B4111111111111111^PAT DOE^2812101");
        // Pads with '0' to 199 characters so the closing '?' makes exactly 200.
        while (track.length() < 199) {
            track.append('0');
        }
        byte[] sent = track.append('?').toString().getBytes();
        // The reader sends track bytes 0x20 lower than the characters they stand for, so each byte
        // is shifted down here and the parser has to add 0x20 back; a space, 0x20, travels as 0.
        for (int i = 0; i < sent.length; i++) {
            sent[i] -= 0x20;
        }
        // 0xC8 is 200; as a signed Java byte it reads -56, so the parser has to mask it to get the
        // full track length. The trailing 01 follows the track.
        EnumMap<DataKey, Object> tracks = VellerelResponseParser.parseTrackData(
                concat(HexUtils.toBytes("0000C8"), sent, HexUtils.toBytes("01")));
        // The PAN is taken from between the %B start and the first caret, the holder name from
        // between the two carets.
        assertEquals("4111111111111111", tracks.get(DataKey.PAN));
        assertEquals("PAT DOE", tracks.get(DataKey.CardHolderName));
        assertEquals(null, tracks.get(DataKey.ResponseCode));
        // a reply that ends right after track 1 is read the same
        tracks = VellerelResponseParser.parseTrackData(concat(HexUtils.toBytes("0000C8"), sent));
        assertEquals("4111111111111111", tracks.get(DataKey.PAN));
        assertEquals(null, tracks.get(DataKey.ResponseCode));
    }

    @Test
    public void statusWordsDecideSuccessSuspensionAndError() throws Exception {
        // The last two bytes are the status word; 9000 marks success and the bytes before it
        // become the payload.
        CardResponse ok = new CardResponse(HexUtils.toBytes("01029000"));
        assertEquals(ResponseStatus.Success, ok.getResponseStatus());
        assertEquals("0102", ok.getPayloadHex());
        // A two-byte reply is a status word with an empty payload; 63F2 maps to Suspended, not
        // Error.
        assertEquals(ResponseStatus.Suspended, new CardResponse(HexUtils.toBytes("63F2")).getResponseStatus());
        CardResponse wrongLength = new CardResponse(HexUtils.toBytes("6700"));
        assertEquals(ResponseStatus.Error, wrongLength.getResponseStatus());
        assertEquals(ErrorCode.InvalidParameters, wrongLength.getStatus());
        // An error reply keeps no raw data.
        assertNull(wrongLength.getRawData());
        // fromStatusWord works on the hex string alone, without building a CardResponse.
        assertEquals(ErrorCode.ReaderGeneralError, ErrorCode.fromStatusWord("6A99"));
        // One byte cannot hold a status word, so the constructor throws; any exception type
        // passes, and reaching the next line fails the test.
        try {
            new CardResponse(new byte[] {0x12});
            throw new AssertionError("one byte is not a reply");
        } catch (Exception expected) {
            // expected
        }
    }

    @Test
    public void readerErrorsReachTheCallerAsErrorResponses() throws Exception {
        // no link yet: the command is refused before anything is sent
        CommunicationManager unlinked = new CommunicationManager();
        LinkedBlockingQueue<EnumMap<DataKey, Object>> replies = new LinkedBlockingQueue<>();
        // The instance given for the unlinked manager is released and then fetched again, so the
        // reader under test comes from a fresh request on that manager.
        Moby3000DeviceManager.getInstance(unlinked).release();
        api.ReaderProvider reader = Moby3000DeviceManager.getInstance(unlinked);
        // The refusal arrives through the callback as an error map, not as an exception.
        reader.readFirmwareVersion(collect(replies));
        // poll returns null if no reply comes within two seconds, which then fails the next line
        // with a NullPointerException.
        EnumMap<DataKey, Object> refused = replies.poll(2, TimeUnit.SECONDS);
        assertEquals(ErrorCode.ReaderNotInitialized, refused.get(DataKey.ErrorCode));
        reader.release();

        // linked to the reader: a frame it does not know and a frame of the wrong length are answered with their status words
        CommunicationManager linked = new CommunicationManager();
        // The adapter and device info give the manager a Bluetooth channel to the reader at the
        // address the screen tests also save.
        linked.setAdapter(new CommunicationAdapter(RuntimeEnvironment.getApplication()));
        linked.setDeviceInfo(new DeviceInfo(ReaderModel.MOBY3000, ChannelType.Bluetooth, "MOBY3000", "00:11:22:AA:BB:CC"));
        reader = Moby3000DeviceManager.getInstance(linked);
        LinkedBlockingQueue<Object> opened = new LinkedBlockingQueue<>();
        // Connection success and any error message go into the same queue, so a failed connect
        // shows its message in the assertion below.
        reader.initialize(RuntimeEnvironment.getApplication(), new callbacks.ReaderListener() {
            public void onConnected() { opened.add("connected"); }
            public void onDisconnected() {}
            public void onError(String message) { opened.add(message); }
        });
        assertEquals("connected", opened.poll(2, TimeUnit.SECONDS));
        reader.readFirmwareVersion(collect(replies));
        assertEquals("1.04.02", replies.poll(2, TimeUnit.SECONDS).get(DataKey.FirmwareVersion));
        // CommandCallback is an inner class of ReaderBase, so it is created on the reader cast to
        // that type; its replies reach the same queue as the reader's own.
        new vellerel.Command(CommandCode.GenerateBeep, "FF99000000", 5).send(linked, ((device.connection.ReaderBase) reader).new CommandCallback(collect(replies)));
        assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER, replies.poll(2, TimeUnit.SECONDS).get(DataKey.ErrorCode));
        new vellerel.Command(CommandCode.ReadCapabilities, "FF00020003AA", 5).send(linked, ((device.connection.ReaderBase) reader).new CommandCallback(collect(replies)));
        // The same ErrorCode that CardResponse derived from 6700 in the status-word test.
        assertEquals(ErrorCode.InvalidParameters, replies.poll(2, TimeUnit.SECONDS).get(DataKey.ErrorCode));
        reader.release();
    }

    @Test
    public void chipFinalAnswerFollowsCardAndHost() {
        GatewayResponse approved = new GatewayResponse(GatewayAction.AUTH);
        approved.setApproved(true);
        // Neither approved nor error is set, so a response in its default state counts as a host
        // decline.
        GatewayResponse declined = new GatewayResponse(GatewayAction.AUTH);
        GatewayResponse unreachable = new GatewayResponse(GatewayAction.AUTH);
        unreachable.setError(true);
        // Card and host both accepting gives an online approval; a card refusing after a host
        // approval needs a reversal.
        assertEquals(TerminalResponseCode.APPROVED_ONLINE, ReaderTerminalController.finalAnswer(true, approved));
        assertEquals(TerminalResponseCode.REVERSAL_REQUIRED, ReaderTerminalController.finalAnswer(false, approved));
        assertEquals(TerminalResponseCode.DECLINED_ONLINE, ReaderTerminalController.finalAnswer(false, declined));
        // A host error with the card refusing ends as an offline decline rather than an online
        // one.
        assertEquals(TerminalResponseCode.DECLINED_OFFLINE, ReaderTerminalController.finalAnswer(false, unreachable));

        assertEquals(TerminalStatus.WAITING_FOR_CARD, ReaderTerminalController.statusOf(CardEvent.WaitChipSwipeAndTap));
        assertEquals(TerminalStatus.CARD_DETECTED, ReaderTerminalController.statusOf(CardEvent.CardInserted));
        assertEquals(TerminalStatus.REMOVE_CARD, ReaderTerminalController.statusOf(CardEvent.PleaseRemoveCard));
        // Events with no screen status give null rather than a status.
        assertNull(ReaderTerminalController.statusOf(CardEvent.Authorizing));
    }

    /**
     * Queues every response map for the test thread to poll and drops card events, which no test
     * here checks.
     */
    private static ResponseCallback collect(final LinkedBlockingQueue<EnumMap<DataKey, Object>> replies) {
        return new ResponseCallback() {
            @Override
            public void onResponse(EnumMap<DataKey, Object> response) {
                replies.add(response);
            }

            @Override
            public void onCardEvent(CardEvent event, String message) {
            }
        };
    }

    /**
     * Joins the arrays in argument order into one new array; the total length is summed first so
     * the output is allocated once.
     */
    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }
}
