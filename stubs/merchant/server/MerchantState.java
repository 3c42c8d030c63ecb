/*
 * Part of the merchant server stand-in (see MerchantServer): its in-memory state, seeded from
 * merchant-data.json. Operations read and change it while holding its lock; tests read it to see
 * what the server recorded and may change the settings or the clock.
 */
package merchant.server;

import com.norsalio.sdk.mobile.service.merchant.client.contracts.SendInvoiceRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.StoredCardData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MerchantState {

    /** Change key that tells the app the account is locked. */
    public static final String ZERO_GUID = "00000000-0000-0000-0000-000000000000";

    /** How long a session lives after it was opened. */
    public long sessionLifetimeMillis = 30 * 60 * 1000L;
    /** How long a PIN token lives after it was issued. */
    public long pinTokenLifetimeMillis = 90L * 24 * 60 * 60 * 1000;
    /** Wrong passwords in a row that lock the account. */
    public int maxPasswordFailures = 5;
    /** Wrong challenge answers in a row that lock the account. */
    public int maxAnswerFailures = 3;
    /** Added to the real clock; a test moves time forward with it. */
    public long clockOffsetMillis;

    public List<User> users = new ArrayList<>();
    public final transient Map<String, Session> sessions = new HashMap<>();
    private transient long lastNumber;

    /** A merchant user with sign-in data and the account that the other operations use. */
    public static final class User {
        public String username;
        public String password;
        public boolean mustChangePassword;
        public boolean passwordExpired;
        public boolean webRecoveryOnly;
        public boolean invalidQuestions;
        public boolean locked;
        public int failedPasswords;
        public int failedAnswers;
        public int passwordResets;
        public String changeKey;
        public List<Question> questions = new ArrayList<>();
        public List<String> devices = new ArrayList<>();
        public String pin;
        public String pinToken;
        public long pinTokenIssued;
        public List<String> rights = new ArrayList<>();
        public boolean canAcceptTips;
        /** ISO 4217 numeric code of the account's currency. */
        public int currency = 840;
        // The account, in cents.
        public String accountNumber;
        public Date accountExpiration;
        public String bankAccountNumber;
        public long balance;
        public long limit;
        public long transferFee;
        public long minimumTransfer;
        public List<TransactionData> ledger = new ArrayList<>();
        public List<StoredCardData> storedCards = new ArrayList<>();
        public List<SendInvoiceRequest> invoices = new ArrayList<>();
    }

    /** A challenge question with its answer. */
    public static final class Question {
        public int id;
        public String question;
        public String answer;

        public Question() {
        }

        public Question(int id, String question, String answer) {
            this.id = id;
            this.question = question;
            this.answer = answer;
        }
    }

    public static final class Session {
        public final String guid;
        public final User user;
        public final long expires;

        Session(String guid, User user, long expires) {
            this.guid = guid;
            this.user = user;
            this.expires = expires;
        }
    }

    void afterLoad() {
        for (User user : users) {
            for (TransactionData record : user.ledger) {
                lastNumber = Math.max(lastNumber, record.getNumber());
            }
        }
    }

    public long now() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    /** The user with this name (case-insensitive), or null. */
    public User user(String username) {
        for (User user : users) {
            if (username != null && user.username.equalsIgnoreCase(username.trim())) {
                return user;
            }
        }
        return null;
    }

    /** The user holding this PIN token while it has not expired, or null. */
    public User userByPinToken(String pinToken) {
        for (User user : users) {
            if (pinToken != null && pinToken.equals(user.pinToken)) {
                return now() - user.pinTokenIssued < pinTokenLifetimeMillis ? user : null;
            }
        }
        return null;
    }

    public Session openSession(User user) {
        Session session = new Session(UUID.randomUUID().toString(), user, now() + sessionLifetimeMillis);
        sessions.put(session.guid, session);
        return session;
    }

    /** The user of a live session, or null when the session is unknown or has expired (331). */
    public User sessionUser(String guid) {
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            if (it.next().expires <= now()) {
                it.remove();
            }
        }
        Session session = guid == null ? null : sessions.get(guid);
        return session == null ? null : session.user;
    }

    /** A new numeric id for ledger records; small enough for Integer.parseInt. */
    public long nextNumber() {
        return ++lastNumber;
    }
}
