package com.evleza.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Payment Catch: listens for incoming bank/UPI SMS, parses the payment and,
// when it matches a saved group, queues it for confirmation. Only alphabetic
// bank/pay-app senders are read; OTP, due, autopay, mandate, failed and offer
// messages are dropped by parse().
public class Catch extends BroadcastReceiver {
    static final String PREF = "hisaab.catch";
    static final long DAY = 86400000L;
    static final long KEEP = 3 * DAY;       // auto-drop pending items older than this
    static final long LIVE = 2 * DAY;       // a debit can only be linked to a group active this recently
    static final int CI = Pattern.CASE_INSENSITIVE;

    static final Pattern AMT = Pattern.compile("(?:rs\\.?|inr|₹)\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)", CI);
    static final Pattern AMT2 = Pattern.compile("\\b(?:debited|credited|spent|paid|sent)\\s+(?:by|for|of)?\\s*([0-9][0-9,]*\\.[0-9]{1,2})\\b", CI);
    static final Pattern NOT_PAID = Pattern.compile("\\b(otp|one[- ]time password|verification code|will be debited|to be debited|will be deducted|is due|due on|due date|amt due|amount due|statement|requested|collect request|payment request|mandate|autopay (?:set|registered)|failed|declined|unsuccessful|reversed|could not be|insufficient|cashback|offer|loan|pre-?approved|emi of)\\b", CI);
    static final Pattern DEBIT = Pattern.compile("\\b(debited|debit|spent|paid|sent|withdrawn|purchase|txn of|transferred|payment of .* (?:made|done|successful)|dr\\b)", CI);
    static final Pattern CREDIT = Pattern.compile("\\b(credited|received|deposited|refund(?:ed)?|cr\\b)", CI);
    static final Pattern OUTWORDS = Pattern.compile("\\bdebited\\b|\\bsent\\b|\\bpaid\\b|\\bspent\\b", CI);
    static final Pattern REF = Pattern.compile("(?:upi[ :\\-]*(?:ref(?:erence)?|txn|transaction)?(?:\\.|\\s)*(?:no|number|id|#)?\\.?[ :\\-]*|utr[ :\\-]*(?:no\\.?)?[ :\\-]*|ref(?:erence)?\\.?[ :\\-]*(?:no|number|id)?\\.?[ :\\-]*|refno[ :\\-]*|txn id[ :\\-]*|transaction id[ :\\-]*)([0-9]{10,16})\\b", CI);
    static final Pattern REF2 = Pattern.compile("UPI/(?:P2[MPA]|CR|DR)/([0-9]{10,16})/", CI);
    static final Pattern VPA = Pattern.compile("\\b([a-z0-9][\\w.\\-]{1,60}@[a-z][a-z0-9]{1,30})\\b", CI);
    static final Pattern VPA_TO = Pattern.compile("\\b(?:to|by|from)\\s+vpa\\s+([a-z0-9][\\w.\\-]{1,60}@[a-z][a-z0-9]{1,30})", CI);
    // Counterparty for credits: who sent the money (in).
    static final Pattern[] CREDIT_PATS = {
        Pattern.compile("\\bfrom\\s+(?:vpa\\s+)?([A-Za-z][\\w .&'@\\-]{1,60}?)(?=\\s*(?:\\(|on\\b|ref|upi|via|\\.|,|;|$))", CI),
        Pattern.compile("\\bby\\s+(?:vpa\\s+)?([A-Za-z][\\w .&'@\\-]{1,60}?)(?=\\s*(?:\\(|on\\b|ref|upi|via|\\.|,|;|$))", CI),
        Pattern.compile(";\\s*([A-Za-z][\\w .&'\\-]{1,60}?)\\s+debited", CI),
    };
    // Counterparty for debits: who the money went to (out), tried in order:
    // UPI narrative, "; X credited", "paid .. to X", "to X", "at X", "trf to X".
    static final Pattern[] DEBIT_PATS = {
        Pattern.compile("UPI/P2[MPA]/[0-9]+/([^/\\n]{2,40}?)(?=\\s*(?:/|not you|\\.|$|\\n))", CI),
        Pattern.compile(";\\s*([A-Za-z][\\w .&'\\-]{1,60}?)\\s+credited", CI),
        Pattern.compile("\\bpaid\\s+(?:₹|rs\\.?|inr)?\\s*[0-9,.]*\\s*to\\s+([A-Za-z0-9][\\w .&'@\\-]{1,60}?)(?=\\s*(?:\\(|on\\b|using|via|ref|upi|txn|transaction|\\.\\s|,|;|$))", CI),
        Pattern.compile("\\bto\\s+(?:vpa\\s+)?([A-Za-z0-9][\\w .&'@\\-]{1,60}?)(?=\\s*(?:\\(|on\\b|using|via|ref|upi|txn|transaction|\\.\\s|\\.$|,|;|not you|$))", CI),
        Pattern.compile("\\bat\\s+([A-Za-z0-9][\\w .&'\\-]{1,60}?)(?=\\s*(?:on\\b|\\(|ref|txn|\\.\\s|\\.$|,|;|$))", CI),
        Pattern.compile("\\btrf to\\s+([A-Za-z][\\w .&'\\-]{1,60}?)(?=\\s*(?:ref|refno|\\.|,|$))", CI),
    };
    // Counterparties that are really an account reference or a masked number --
    // never save these as a merchant.
    static final Pattern NOT_NAME = Pattern.compile("^(a/?c|acct|account|your|you|card|bank|x+\\d+|\\*+\\d+)\\b", CI);
    // A loose "this is a bank/pay app" check on an alphabetic sender.
    static final Pattern BANKS = Pattern.compile("(HDFC|ICICI|SBI|AXIS|KOTAK|KTK|BOB|BOI|PNB|CANARA|CANBNK|UNION|UBI|IDFC|INDUS|YES|RBL|FEDERAL|FED|AUBANK|AUSFB|IDBI|CBI|CENTBK|IOB|UCO|BANDHAN|DBS|HSBC|SCB|CITI|PAYTM|PYTM|PHONPE|PHONEPE|GPAY|AMAZON|AMZN|AIRTEL|AIRBNK|JIOPAY|JUPITER|FIMONEY|SLICE|ONECARD|UPI|BHIM|NPCI|NSDL|FINO|IPPB|EQUITAS|UJJIVAN|DCB|KVB|TMB|SIB|CSB|JKB|PSB|MAHB|BOM|ALLBNK|INDBNK|INDIAN)", CI);

    /** Parse a bank payment message. Returns the parsed payment as a JSONObject
     *  (amount/dir/payee/vpa/ref, amount in paise) or null when it isn't a
     *  payment we should surface. The caller already verified the sender is a bank. */
    static JSONObject parse(String body) {
        if (body == null) return null;
        String b = body.replaceAll("\\s+", " ").trim();
        // Whitespace is collapsed first so that line breaks in multipart bodies don't defeat the
        // patterns. Bodies over 600 characters are not treated as payment messages.
        if (b.length() == 0 || b.length() > 600) return null;
        // OTPs, dues, requests, failures and offers are not completed payments
        if (NOT_PAID.matcher(b).find()) return null;
        long amt;
        Matcher m = AMT.matcher(b);
        // A currency-marked amount wins. AMT2 is tried only without a marker and needs decimals,
        // so bare digit runs such as account numbers are not taken as amounts.
        if (m.find()) amt = paise(m.group(1));
        else { m = AMT2.matcher(b); if (m.find()) amt = paise(m.group(1)); else return null; }
        if (amt <= 0) return null;
        // Direction: money received or money sent.
        boolean credit = CREDIT.matcher(b).find() && !OUTWORDS.matcher(b.replaceFirst("(?i);[^;]*credited", "")).find();
        if (!credit && !DEBIT.matcher(b).find()) return null;
        try {
            JSONObject o = new JSONObject();
            o.put("amount", amt);
            o.put("dir", credit ? "credit" : "debit");
            o.put("payee", payee(b, credit));
            o.put("vpa", vpa(b));
            o.put("ref", ref(b));
            return o;
        } catch (Exception e) { return null; }
    }

    static long paise(String s) {
        // Commas are stripped and the value rounded to paise, so "1,234.5" gives 123450.
        // Unparseable, zero or negative text gives 0, which parse() rejects.
        try { double d = Double.parseDouble(s.replace(",", "")); return d > 0 ? Math.round(d * 100) : 0; }
        catch (Exception e) { return 0; }
    }

    static String vpa(String b) {
        Matcher m = VPA.matcher(b);
        if (!m.find()) return "";
        String v = m.group(1);
        // a match followed by a web domain suffix (an e-mail address) is not taken as a VPA
        if (b.substring(m.end()).matches("(?is)\\.(com|in|co|org|net)\\b.*")) return "";
        return v.toLowerCase(Locale.ROOT);
    }
    static String ref(String b) {
        Matcher r = REF.matcher(b);
        if (r.find()) return r.group(1);
        Matcher r2 = REF2.matcher(b);
        // The labelled reference is preferred. The UPI/P2x/ narrative is the fallback, and ""
        // means no ref.
        return r2.find() ? r2.group(1) : "";
    }
    static String payee(String b, boolean credit) {
        // Prefer an explicit "to/by/from VPA", then the direction's name
        // patterns; otherwise any VPA in the text.
        Matcher vt = VPA_TO.matcher(b);
        if (vt.find()) {
            String n = fromVpa(vt.group(1));
            if (n.length() > 0) return n;
        }
        for (Pattern p : (credit ? CREDIT_PATS : DEBIT_PATS)) {
            Matcher m = p.matcher(b);
            if (m.find()) {
                String name = m.group(1).trim();
                if (name.contains("@")) {
                    String n = fromVpa(name);
                    if (n.length() > 0) return n;
                } else if (!name.matches("(?s).*\\d{5,}.*") && !NOT_NAME.matcher(name).find()) {
                    String n = clean(name);
                    if (n.length() > 0) return n;
                }
            }
        }
        // If no explicit or pattern name is usable, the first VPA anywhere in the text is used,
        // which may also be "".
        return fromVpa(vpa(b));
    }
    // Merchant name from VPA. Some wallets prefix the whole VPA with a fixed code
    // ("paytmqr..", "bharatpe..", "q" or "mab" before digits); strip that and the trailing numeric id
    // so "paytmqr2810050501myntr" becomes "Myntr".
    // Bare-digit or too-short handles come back empty.
    static String fromVpa(String v) {
        if (v == null || v.length() == 0) return "";
        // Order matters here: the wallet prefix is cut first, then a trailing id of 4+ digits,
        // then separators become spaces.
        String h = v.split("@")[0]
            .replaceAll("(?i)^(paytmqr|bharatpe|q(?=\\d)|mab(?=\\d)|gpay-|paytm-)\\w*?(?=[a-z]{3})", "")
            .replaceAll("[._\\-]?\\d{4,}$", "")
            .replaceAll("[._\\-]+", " ");
        // Handles that are only digits or under 3 characters give "", and callers then try the
        // next source.
        if (h.matches("\\d+") || h.length() < 3) return "";
        return clean(titleCase(h));
    }
    // Trim punctuation/filler, drop a trailing Pvt/Ltd/LLP suffix, cap the length
    // at 40, and Title-Case an ALL-CAPS counterparty -- with no name dictionary.
    static String clean(String s) {
        if (s == null) return "";
        String n = s.replaceAll("\\s+", " ").replaceAll("^[\\s:,\\-.]+|[\\s:,\\-.]+$", "").trim();
        n = n.replaceAll("(?i)\\b(pvt|private)\\.?\\s*(ltd|limited)\\.?$", "").replaceAll("(?i)\\b(ltd|limited|llp)\\.?$", "").trim();
        if (n.length() > 40) n = n.substring(0, 40).trim();
        // an ALL-CAPS name with at least three capitals in a row is Title-Cased;
        // mixed-case names pass through untouched
        if (n.length() > 0 && n.equals(n.toUpperCase(Locale.ROOT)) && n.matches("(?s).*[A-Z]{3}.*"))
            n = titleCase(n);
        return n;
    }
    // Lower-case, then upper-case the first letter of every word.
    static String titleCase(String s) {
        StringBuilder sb = new StringBuilder();
        boolean up = true;
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            sb.append(up && Character.isLetter(c) ? Character.toUpperCase(c) : c);
            // The next letter is capitalised only after a space or one of ( / & ' -, so "d-mart"
            // becomes "D-Mart".
            up = " (/&'-".indexOf(c) >= 0;
        }
        return sb.toString();
    }

    // ---- gating ----
    static boolean bankSender(String sender) {
        if (sender == null) return false;
        String s = sender.toUpperCase(Locale.ROOT);
        // Numeric senders of six or more digits, with or without "+", are phone numbers.
        if (s.matches("^\\+?\\d{6,}$")) return false; // personal numbers are not banks
        // "QP-HDFC-S" style sender id -> the bank token
        Matcher m = Pattern.compile("^[A-Z]{2}-([A-Z0-9]{3,9})(?:-[A-Z])?$").matcher(s);
        // "AX-HDFCBK" yields "HDFCBK". A bare 5-9 letter sender is used whole. BANKS is a
        // substring search, so "HDFCBK" passes on "HDFC".
        String name = m.find() ? m.group(1) : (s.matches("^[A-Z]{5,9}$") ? s : null);
        return name != null && BANKS.matcher(name).find();
    }

    static String rupees(long paise) {
        long r = paise / 100, p = paise % 100;
        String s = String.valueOf(r);
        if (s.length() > 3) {
            String last3 = s.substring(s.length() - 3), rest = s.substring(0, s.length() - 3);
            StringBuilder lk = new StringBuilder();
            // Indian digit grouping takes the last three digits, then pairs. For 1234567800 paise
            // the rupees are 12345678, shown as "₹1,23,45,678". Paise print only when non-zero,
            // padded to two digits, so 5 gives ".05".
            while (rest.length() > 2) { lk.insert(0, "," + rest.substring(rest.length() - 2)); rest = rest.substring(0, rest.length() - 2); }
            s = rest + lk + "," + last3;
        }
        return "₹" + s + (p > 0 ? "." + (p < 10 ? "0" : "") + p : "");
    }

    // ---- store ----
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }
    /**
     * An unreadable config reads as empty, which means "on" is false.
     */
    static JSONObject config(Context c) { try { return new JSONObject(prefs(c).getString("cfg", "{}")); } catch (Exception e) { return new JSONObject(); } }
    static void setConfig(Context c, String json) {
        // Text that doesn't parse as JSON is not stored, and the previous config stays.
        try { new JSONObject(json); prefs(c).edit().putString("cfg", json).apply(); } catch (Exception ignored) {}
    }
    static boolean on(Context c) { return config(c).optBoolean("on", false); }
    static JSONArray pending(Context c) { try { return new JSONArray(prefs(c).getString("pending", "[]")); } catch (Exception e) { return new JSONArray(); } }
    static void save(Context c, JSONArray a) { prefs(c).edit().putString("pending", a.toString()).apply(); }
    // drop pending items older than KEEP
    static void expire(Context c) {
        JSONArray all = pending(c), keep = new JSONArray();
        long now = System.currentTimeMillis();
        // An item with no "at" reads as time 0 and is dropped.
        for (int i = 0; i < all.length(); i++) { JSONObject o = all.optJSONObject(i); if (o != null && now - o.optLong("at") < KEEP) keep.put(o); }
        save(c, keep);
    }
    static void drop(Context c, String idsJson) {
        try {
            JSONArray ids = new JSONArray(idsJson), all = pending(c), keep = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.optJSONObject(i); boolean del = false;
                // Ids are compared as strings. An unparseable id list leaves the queue untouched.
                for (int j = 0; j < ids.length(); j++) if (ids.optString(j).equals(o.optString("id"))) del = true;
                if (!del) keep.put(o);
            }
            save(c, keep);
        } catch (Exception ignored) {}
    }

    // Clear every pending catch at once. Each dismissal is a strike against its
    // merchant (see blocked()); once a merchant has two strikes its debits are
    // no longer suggested as bills.
    static void dismissAll(Context c) {
        JSONArray all = pending(c);
        SharedPreferences p = prefs(c);
        JSONObject strikes;
        try { strikes = new JSONObject(p.getString("strikes", "{}")); } catch (Exception e) { strikes = new JSONObject(); }
        try {
            for (int i = 0; i < all.length(); i++) {
                // Keys are lower-cased and trimmed the same way blocked() looks them up.
                String merchant = all.optJSONObject(i).optString("payee").toLowerCase(Locale.ROOT).trim();
                if (merchant.length() > 0) strikes.put(merchant, strikes.optInt(merchant) + 1);
            }
        } catch (Exception ignored) {}
        // Strikes and the emptied queue are written in one edit and land together.
        p.edit().putString("strikes", strikes.toString()).putString("pending", "[]").apply();
    }

    // A merchant is blocked after two dismissals, or when listed in the
    // config's block list.
    static boolean blocked(Context c, String merchant) {
        String m = merchant == null ? "" : merchant.toLowerCase(Locale.ROOT).trim();
        if (m.length() == 0) return false;
        // Unreadable strikes count as none, and the block list is still checked.
        try { if (new JSONObject(prefs(c).getString("strikes", "{}")).optInt(m) >= 2) return true; }
        catch (Exception ignored) {}
        JSONArray block = config(c).optJSONArray("block");
        if (block != null) for (int i = 0; i < block.length(); i++)
            if (m.equals(block.optString(i))) return true;
        return false;
    }
    static String first(String s) { s = s == null ? "" : s.trim().toLowerCase(Locale.ROOT); int sp = s.indexOf(' '); return sp > 0 ? s.substring(0, sp) : s; }

    /** Match a parsed payment to a group member (settle) or a recent group
     *  (bill). Returns a decorated copy, or null when off / nothing fresh /
     *  no match.
     *
     *  Members are matched first, in groups active within 30 days, by VPA or
     *  name, for either direction. Only debits to unblocked merchants become
     *  bills: among groups active within LIVE, a single one is used; with
     *  several, the freshest one that knows the merchant, else the freshest. */
    static JSONObject suggest(Context c, JSONObject p, long now) {
        JSONObject cfg = config(c);
        if (!cfg.optBoolean("on", false)) return null;
        JSONArray groups = cfg.optJSONArray("groups");
        if (groups == null) return null;
        String payee = p.optString("payee"), vpa = p.optString("vpa");
        String plow = payee.toLowerCase(Locale.ROOT);
        try {
            // settle: a group member. Either side of the payment -- they sent us
            // money, or we paid them.
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.optJSONObject(i);
                JSONArray members = g.optJSONArray("members");
                if (members == null) continue;
                // A group with no "last" reads as 0 and is always treated as inactive.
                if (now - g.optLong("last") > 30 * DAY) continue; // inactive group
                for (int j = 0; j < members.length(); j++) {
                    JSONObject m = members.optJSONObject(j);
                    String mupi = m.optString("upi").toLowerCase(Locale.ROOT);
                    String mname = m.optString("name").toLowerCase(Locale.ROOT).trim();
                    // The VPA must equal the member's UPI exactly. Otherwise the member's name
                    // must be over 2 characters and equal the payee, ignoring case. It also
                    // matches when the payee starts with the member's first word plus a space and
                    // that word is over 2 characters.
                    if ((vpa.length() > 0 && vpa.equals(mupi))
                        || (mname.length() > 2 && (plow.equals(mname)
                            || (plow.startsWith(first(mname) + " ") && first(mname).length() > 2)))) {
                        // The match is built on a copy made from the JSON text, so the parsed
                        // payment itself is never changed.
                        JSONObject h = new JSONObject(p.toString());
                        h.put("kind", "settle");
                        h.put("gid", g.optString("gid"));
                        h.put("gname", g.optString("name"));
                        h.put("mid", m.optString("id"));
                        h.put("member", m.optString("name"));
                        return h;
                    }
                }
            }
            // bill: a debit goes to a recently active group, preferring one that
            // knows this merchant. Credits are never bills.
            if (!"debit".equals(p.optString("dir")) || blocked(c, payee)) return null;
            JSONObject best = null, bestBy = null;
            int eligible = 0;
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.optJSONObject(i);
                long last = g.optLong("last");
                // A group whose "last" is more than ten minutes ahead of now is skipped. Otherwise
                // a skewed clock would keep it looking fresh for days.
                if (now - last > LIVE || last > now + 10 * 60000) continue; // stale, or clock skew
                eligible++;
                if (best == null || last > best.optLong("last")) best = g; // freshest
                JSONArray ms = g.optJSONArray("merchants");
                if (ms != null && plow.length() > 0)
                    for (int k = 0; k < ms.length(); k++)
                        if (plow.equals(ms.optString(k)) && (bestBy == null || last > bestBy.optLong("last")))
                            bestBy = g;
            }
            if (eligible == 0) return null;
            // With exactly one eligible group, that group is used even if it has never seen this
            // merchant. Merchant memory only breaks ties among two or more.
            if (eligible > 1 && bestBy != null) best = bestBy; // 2+: merchant memory, else freshest
            JSONObject h = new JSONObject(p.toString());
            h.put("kind", "bill");
            h.put("gid", best.optString("gid"));
            h.put("gname", best.optString("name"));
            return h;
        } catch (Exception e) { return null; }
    }

    /** Queue a parsed item. dedup on bank ref, else on (amount + recency). */
    static boolean add(Context c, JSONObject p, long now) {
        JSONArray all = pending(c);
        String ref = p.optString("ref");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            // Items with a bank ref are deduped only on that ref. Items without one are deduped on
            // equal amount within two minutes of another item.
            if (ref.length() > 0 && ref.equals(o.optString("ref"))) return false;
            if (ref.length() == 0 && o.optLong("amount") == p.optLong("amount")
                && Math.abs(o.optLong("at") - now) < 2 * 60000) return false;
        }
        // The id joins the time with the queue size, so two adds in the same millisecond still
        // differ.
        try { p.put("at", now); p.put("id", "c" + now + "_" + (all.length() + 1)); } catch (Exception e) { return false; }
        all.put(p);
        while (all.length() > 50) all.remove(0); // keep the tail bounded
        save(c, all);
        return true;
    }

    // ---- receiver ----
    @Override public void onReceive(Context ctx, Intent intent) {
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) return;
        if (!on(ctx)) return;
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        Object[] pdus = (Object[]) bundle.get("pdus");
        if (pdus == null) return;
        String format = bundle.getString("format");
        StringBuilder body = new StringBuilder();
        String sender = null;
        long now = System.currentTimeMillis();
        for (Object pdu : pdus) {
            SmsMessage sm = SmsMessage.createFromPdu((byte[]) pdu, format);
            if (sm == null) continue;
            // The sender comes from the first readable PDU. The bodies of all parts are joined in
            // order into one message.
            if (sender == null) sender = sm.getOriginatingAddress();
            body.append(sm.getMessageBody());
        }
        if (!bankSender(sender)) return; // non-bank senders dropped
        // Old items are expired before the new one is added, so dedup only compares against items
        // still inside KEEP.
        expire(ctx);
        JSONObject parsed = parse(body.toString());
        body.setLength(0); // clear the raw text
        if (parsed == null) return;
        JSONObject item = suggest(ctx, parsed, now);
        if (item != null && add(ctx, item, now)) {
            Notify.showCatch(ctx);
            MainActivity.nudge();
        }
    }
}
