/*
 * Robolectric tests for Catch, which reads bank payment SMS, turns them into queued suggestions
 * and shows them in a notification the page can act on. sms() builds a real SMS-DELIVER broadcast,
 * so messages go through the same receiver as on a phone. title() reads the catch notification and
 * keeps it so dismiss() can press its first action. Other tests call Catch's static parse,
 * bankSender, suggest, add and rupees directly. Settings are given as JSON in org.json's lenient
 * form, which accepts single quotes.
 */
package com.evleza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatchTest {
    final Application app = RuntimeEnvironment.getApplication();
    final long now = System.currentTimeMillis();
    /**
     * A single enabled group last used at now, with swiggy as a merchant and one member whose UPI
     * ID the first test SMS pays.
     */
    final String cfg = "{'on':true,'groups':[{'gid':'g1','name':'Goa','last':" + now + ",'merchants':['swiggy'],"
        + "'members':[{'id':'m1','name':'Asha Rao','upi':'asha.rao@okaxis'}]}]}";

    /** An SMS_RECEIVED broadcast as the telephony stack sends it: one GSM 7-bit SMS-DELIVER pdu. */
    void sms(String from, String body) {
        // Packs sender and body as 7-bit text; the pdu is 14 fixed bytes plus both: bytes 0 to 3,
        // two zero bytes, seven time-stamp bytes and the body length byte.
        byte[] oa = septets(from), ud = septets(body);
        byte[] pdu = new byte[14 + oa.length + ud.length];
        // pdu[2] is the sender length in 4-bit units rounded up, (n*7+3)/4: for AX-HDFCBK, 9
        // characters make 63 bits, and (63+3)/4 gives 16.
        pdu[1] = 4; pdu[2] = (byte) ((from.length() * 7 + 3) / 4); pdu[3] = (byte) 0xD0;
        System.arraycopy(oa, 0, pdu, 4, oa.length);
        int p = 4 + oa.length + 2;          // PID and DCS 0, then the time stamp
        System.arraycopy(new byte[]{0x62, 0x21, 0x51, 0x21, 0, 0, 0}, 0, pdu, p, 7);
        // The body length is counted in characters, not bytes, because each character is packed
        // into 7 bits.
        pdu[p + 7] = (byte) body.length();
        System.arraycopy(ud, 0, pdu, p + 8, ud.length);
        Intent it = new Intent("android.provider.Telephony.SMS_RECEIVED");
        it.putExtra("pdus", new Object[]{ pdu }).putExtra("format", "3gpp");
        app.sendBroadcast(it);
        // The receiver runs on the main looper, so idling it makes the SMS fully handled before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
    static byte[] septets(String s) {
        // Output length is the 7-bit character count rounded up to whole bytes: 10 characters take
        // 70 bits, so (70+7)/8 = 9 bytes.
        byte[] out = new byte[(s.length() * 7 + 7) / 8];
        for (int i = 0; i < s.length(); i++) {
            // '@' is written as 0 and every other character as its char value; character i starts
            // at bit 7*i.
            int c = s.charAt(i) == '@' ? 0 : s.charAt(i), bit = i * 7;
            out[bit / 8] |= (byte) (c << (bit % 8));
            // A character starting at bit offset 2 or more within its byte spills into the next
            // byte: for i = 2 (bit 14), the low 2 bits go into byte 1 shifted left by 6, and the
            // other 5 go into byte 2 shifted right by 2.
            if (bit % 8 > 1) out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
        }
        return out;
    }
    Notification title;
    /**
     * Stores the notification in the field, so dismiss() only works after a title() call that
     * found one.
     */
    String title() {
        title = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Notify.ID_CATCH);
        return title == null ? null : title.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test public void bankSmsIsQueuedShownAndDismissed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = Start.launch(new Intent(Intent.ACTION_MAIN));
        Start.ready(a);
        MainActivity.Bridge br = Start.bridge(a);
        sms("AX-HDFCBK", "Sent Rs.500.00 from A/c XX1234 to VPA asha.rao@okaxis on 12-03-26. Ref 512345678901");
        assertEquals(0, new JSONArray(br.takeCaught()).length());     // catch is off until the page configures it
        br.catchConfig(cfg);
        sms("AX-HDFCBK", "Sent Rs.500.00 from A/c XX1234 to VPA asha.rao@okaxis on 12-03-26. Ref 512345678901");
        // A payment to a member's UPI ID becomes a settle prompt naming the member, and the page
        // is told through onNative with t caught.
        assertEquals("Record ₹500 paid to Asha Rao?", title());
        assertEquals("window.onNative && window.onNative({t:'caught'})", Start.js(a));
        // The repeat shares its reference and is dropped, and the phone-number sender and the OTP
        // are ignored, so only the Swiggy debit joins the queue, making two items.
        sms("AX-HDFCBK", "Sent Rs.500.00 from A/c XX1234 to VPA asha.rao@okaxis on 12-03-26. Ref 512345678901");
        sms("+919876543210", "Rs 90.00 debited from A/c XX1234 to VPA chai.point@ybl. Ref 512345678902");
        sms("VM-ICICIB", "Your OTP for payment of Rs 99.00 is 123456");
        sms("VM-ICICIB", "Rs.1,250.00 debited from A/c XX77 to VPA swiggy@icici (UPI Ref No 512345678903)");
        assertEquals("2 payments to review", title());

        // takeCaught does not empty the queue: after this read, dropping one id still leaves the
        // other in the notification.
        JSONArray q = new JSONArray(br.takeCaught());
        // Queue order is arrival order: the member payment is a settle carrying the member id, and
        // the Swiggy debit is a bill matched through the group's merchants.
        assertEquals("settle", q.getJSONObject(0).getString("kind"));
        assertEquals("m1", q.getJSONObject(0).getString("mid"));
        assertEquals("bill", q.getJSONObject(1).getString("kind"));
        assertEquals("Swiggy", q.getJSONObject(1).getString("payee"));
        br.dropCaught("['" + q.getJSONObject(0).getString("id") + "']");
        assertEquals("Paid ₹1,250 to Swiggy. Split it?", title());

        // Dismissing clears both the notification and the whole queue.
        dismiss();
        assertNull(title());
        assertEquals("[]", br.takeCaught());
        // A new reference is needed here, since the earlier one would be deduplicated.
        sms("VM-ICICIB", "Rs.1,250.00 debited from A/c XX77 to VPA swiggy@icici (UPI Ref No 512345678904)");
        assertEquals("Paid ₹1,250 to Swiggy. Split it?", title());
        dismiss();                                                     // a second strike: no longer suggested
        sms("VM-ICICIB", "Rs.1,250.00 debited from A/c XX77 to VPA swiggy@icici (UPI Ref No 512345678905)");
        assertEquals("[]", br.takeCaught());
    }
    void dismiss() throws Exception {
        title.actions[0].actionIntent.send();                          // "Not for a group"
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String payee(String sms) { return Catch.parse(sms).optString("payee"); }

    @Test public void parseReadsPaymentsAndRejectsTheRest() {
        // Amounts are in paise, so 500.00 becomes 50000; a payee missing from the text is taken
        // from the VPA, asha.rao giving Asha Rao.
        assertEquals("{\"amount\":50000,\"dir\":\"debit\",\"payee\":\"Asha Rao\",\"vpa\":\"asha.rao@okaxis\",\"ref\":\"512345678901\"}",
            Catch.parse("Rs.500.00 debited from A/c XX1234 on 12-03-26 to VPA asha.rao@okaxis. UPI Ref No 512345678901").toString());
        // Names in capitals are title-cased, and "AMIT KUMAR credited" on a debited account marks
        // a debit to that payee.
        JSONObject p = Catch.parse("Your A/c XX12 is debited by 450.00 on 12-03-26; AMIT KUMAR credited. UPI ref 512345678906");
        assertEquals(45000, p.optLong("amount"));
        assertEquals("debit", p.optString("dir"));
        assertEquals("Amit Kumar", p.optString("payee"));
        p = Catch.parse("₹1,000 credited to A/c XX12 from Neha Gupta on 12-03-26 (UPI Ref 512345678909)");
        assertEquals("credit", p.optString("dir"));
        assertEquals("Neha Gupta", p.optString("payee"));
        // The reference can come from a UPI/P2M/ path, whose merchant field also gives the payee.
        assertEquals("512345678907", Catch.parse("A/c XX12 debited for Rs 120.00; UPI/P2M/512345678907/ZOMATO LTD/ Not you?").optString("ref"));
        assertEquals("Zomato", payee("A/c XX12 debited for Rs 120.00; UPI/P2M/512345678907/ZOMATO LTD/ Not you?"));
        assertEquals("Dmart Ready", payee("INR 2,345.50 spent on HDFC Bank Card XX12 at DMART READY on 2026-03-12."));
        assertEquals("Chai Point", payee("You have paid Rs.80 to Chai Point via UPI on 12-03-26."));
        assertEquals("Rahul Singh", payee("A/c XX12 credited with Rs 50.00 by RAHUL SINGH. Ref 512345678911"));
        assertEquals("Myntr", payee("Rs 700 received by A/c XX12 from paytmqr2810050501myntr@paytm. Ref 512345678910"));
        assertEquals("Quickmart", payee("Rs 80 debited from A/c XX12 to VPA quickmart@ybl"));
        // An email address in the text is not taken for a VPA, so vpa and payee stay empty.
        p = Catch.parse("Rs 10 debited from A/c XX12. Mail us at help@hdfcbank.com");
        assertEquals("", p.optString("vpa"));
        assertEquals("", p.optString("payee"));
        for (String no : new String[]{ "Your OTP for payment of Rs 99.00 is 123456", "Rs 500 will be debited on 15-03",
                "Payment of Rs 500 failed", "Your balance is Rs 500.00", "Rs 0.00 debited", "Amount debited from A/c XX12", "" })
            assertNull(no, Catch.parse(no));
        // Like the OTPs, future or failed debits, balances, zero or missing amounts and empty text
        // above, an over-long message is rejected even though it starts with a valid debit.
        assertNull(Catch.parse("Rs 5 debited " + "x".repeat(600)));
    }

    @Test public void bankSenderTakesBankIdsOnly() {
        // Bank-style alphanumeric headers pass with or without a prefix or suffix; phone numbers,
        // non-bank headers and null are refused.
        assertTrue(Catch.bankSender("AX-HDFCBK"));
        assertTrue(Catch.bankSender("JM-SBIINB-S"));
        assertTrue(Catch.bankSender("ICICIB"));
        assertFalse(Catch.bankSender("+919876543210"));
        assertFalse(Catch.bankSender("AX-FOODIE"));
        assertFalse(Catch.bankSender(null));
    }

    @Test public void suggestMatchesMembersThenGroups() throws Exception {
        // One hour in milliseconds; the group times below are offsets from now in hours.
        long h = 3600000L;
        // g1 is current and has the member; g2 is an hour old with swiggy; stale is 50 hours old
        // with dominos; skew has a last time an hour in the future and also lists swiggy; kfc is
        // blocked.
        Catch.setConfig(app, "{'on':true,'block':['kfc'],'groups':["
            + "{'gid':'g1','last':" + now + ",'members':[{'id':'m1','name':'Asha Rao','upi':'asha.rao@okaxis'}]},"
            + "{'gid':'g2','last':" + (now - h) + ",'merchants':['swiggy']},"
            + "{'gid':'stale','last':" + (now - 50 * h) + ",'merchants':['dominos']},"
            + "{'gid':'skew','last':" + (now + h) + ",'merchants':['swiggy']}]}");
        // A debit to a member's VPA matches that member even with an empty payee.
        JSONObject s = Catch.suggest(app, new JSONObject("{'dir':'debit','payee':'','vpa':'asha.rao@okaxis'}"), now);
        assertEquals("settle g1 m1", s.getString("kind") + " " + s.getString("gid") + " " + s.getString("mid"));
        // A credit matched by payee name alone still gives a settle, while Neha matches no member
        // and gives null.
        assertEquals("settle", Catch.suggest(app, new JSONObject("{'dir':'credit','payee':'Asha K'}"), now).getString("kind"));
        assertNull(Catch.suggest(app, new JSONObject("{'dir':'credit','payee':'Neha'}"), now));
        // Swiggy goes to g2, not to skew, whose last time lies ahead of now.
        assertEquals("g2", Catch.suggest(app, new JSONObject("{'dir':'debit','payee':'Swiggy'}"), now).getString("gid"));
        // Dominos is listed only by the 50-hour-old group, which is passed over, so the bill goes
        // to g1 instead.
        assertEquals("g1", Catch.suggest(app, new JSONObject("{'dir':'debit','payee':'Dominos'}"), now).getString("gid"));
        assertNull(Catch.suggest(app, new JSONObject("{'dir':'debit','payee':'KFC'}"), now));
        // Three days on, no group is recent enough and the result is null.
        assertNull(Catch.suggest(app, new JSONObject("{'dir':'debit','payee':'Dominos'}"), now + 3 * 24 * h));
    }

    @Test public void addDedupsOnRefElseOnAmountAndTime() throws Exception {
        // A repeated reference is refused even with a new amount ten minutes later.
        assertTrue(Catch.add(app, new JSONObject("{'amount':100,'ref':'512345678901'}"), now));
        assertFalse(Catch.add(app, new JSONObject("{'amount':200,'ref':'512345678901'}"), now + 600000));
        // Without a reference the match is on amount and time: at +600 s an empty ref is a new
        // entry; +660 s is 60 s after it and is refused; +800 s is 200 s after it and is taken,
        // leaving three pending.
        assertTrue(Catch.add(app, new JSONObject("{'amount':100,'ref':''}"), now + 600000));
        assertFalse(Catch.add(app, new JSONObject("{'amount':100}"), now + 660000));
        assertTrue(Catch.add(app, new JSONObject("{'amount':100}"), now + 800000));
        assertEquals(3, Catch.pending(app).length());
    }

    @Test public void rupeesGroupsTheIndianWay() {
        // Input is in paise; rupees groups by lakhs and crores after the first three digits and
        // drops .00 from whole amounts.
        assertEquals("₹1,23,45,678", Catch.rupees(1234567800));
        assertEquals("₹1,234.05", Catch.rupees(123405));
        assertEquals("₹500", Catch.rupees(50000));
    }

    @Test public void smsStateFollowsTelephonyAndTheAnswers() {
        MainActivity a = Start.launch(new Intent(Intent.ACTION_MAIN));
        MainActivity.Bridge br = Start.bridge(a);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        // Without telephony the state is none; with telephony and no answer yet, it is ask.
        assertEquals("none", br.smsState());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertEquals("ask", br.smsState());
        br.askSms();
        // Refusing request 13 tells the page sms ok false, and the state is blocked until the
        // system would show a rationale again.
        assertEquals(Manifest.permission.RECEIVE_SMS, Start.refuse(a, 13));
        assertEquals("window.onNative && window.onNative({t:'sms',ok:false})", Start.js(a));
        assertEquals("blocked", br.smsState());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS, true);
        assertEquals("ask", br.smsState());
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        assertEquals("on", br.smsState());
    }
}
