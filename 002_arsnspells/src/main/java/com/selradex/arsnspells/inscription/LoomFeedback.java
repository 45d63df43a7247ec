package com.selradex.arsnspells.inscription;

import org.jetbrains.annotations.Nullable;

/**
 * Client-local inscription display state. Holds the latest server reply for a draft
 * and schedules a single retry for retryable refusals.
 */
public final class LoomFeedback {
    /**
     * Action codes; SET_SCHOOL replies are kept apart from all other actions by the refusal
     * lookups.
     */
    public static final int PREVIEW = 0;
    public static final int INSCRIBE = 1;
    public static final int CONVERT = 2;
    public static final int SET_SCHOOL = 3;
    /**
     * Delay in ticks between a retryable refusal and its retry.
     */
    public static final int RETRY_TICKS = 20;
    public static final String STALE = "stale_request";

    public static final String REJECTED = "request_rejected";
    public static final String NAME_INVALID = "name invalid";

    /**
     * Only the latest reply is held; each accept() overwrites it whatever the action.
     */
    private record Outcome(int action, String reason, String draft) {}

    @Nullable
    private Outcome last;
    /**
     * Negative means no retry is scheduled.
     */
    private long retryAt = -1L;

    /** Joins the complete compose scope so modifying any field invalidates feedback. */
    public static String draft(String revision, String mappingDigest, String school,
                               String name, String nature, String icon) {
        // The NUL separator keeps field boundaries distinct, so ("ab","c") and ("a","bc") differ.
        // Null equals empty, and the name is trimmed, so surrounding spaces keep the same draft.
        return String.join("\0", nz(revision), nz(mappingDigest), nz(school), nz(name).trim(),
                nz(nature), nz(icon));
    }

    private static String nz(String value) { return value == null ? "" : value; }

    public static boolean retryable(String reason) { return STALE.equals(reason) || REJECTED.equals(reason); }

    public void accept(int action, @Nullable String reason, String draft, long now) {
        // A null reason means success and is stored as "ok", so a reply of "ok" also counts as
        // success.
        String code = reason == null ? "ok" : reason;
        last = new Outcome(action, code, draft);
        // A success or a non-retryable reply cancels any pending retry.
        retryAt = retryable(code) ? now + RETRY_TICKS : -1L;
    }

    public void clear() { last = null; retryAt = -1L; }

    /** Refusal of the latest non-school reply for this draft, or null. */
    @Nullable private String inscribeRefusal(String draft) {
        // A reply for an older draft is ignored, so editing any field clears the shown refusal.
        if (last == null || last.action == SET_SCHOOL || !last.draft.equals(draft)) return null;
        return "ok".equals(last.reason) ? null : last.reason;
    }

    /** Refusal of the latest school reply for this draft, or null. */
    @Nullable private String schoolRefusal(String draft) {
        if (last == null || last.action != SET_SCHOOL || !last.draft.equals(draft)) return null;
        return "ok".equals(last.reason) ? null : last.reason;
    }

    /** A matching inscribe refusal replaces the local status. */
    public String inscribeDisplay(String clientDefault, String draft) {
        String refusal = inscribeRefusal(draft);
        return refusal != null ? refusal : clientDefault;
    }

    /** Retryable refusals fall back to the local status. */
    public String inscribeEnablement(String clientDefault, String draft) {
        String refusal = inscribeRefusal(draft);
        // Retryable refusals are shown but never block the control, since a retry is already
        // scheduled.
        return refusal != null && !retryable(refusal) ? refusal : clientDefault;
    }

    /** A matching school refusal replaces the local status. */
    public String schoolDisplay(String clientDefault, String draft) {
        String refusal = schoolRefusal(draft);
        return refusal != null ? refusal : clientDefault;
    }

    /** Retryable refusals fall back to the local status. */
    public String schoolEnablement(String clientDefault, String draft) {
        String refusal = schoolRefusal(draft);
        return refusal != null && !retryable(refusal) ? refusal : clientDefault;
    }

    /** Returns true once when a scheduled retry for this draft is due. */
    public boolean retryDue(String draft, long now) {
        // Due from retryAt onward, e.g. accepted at 100 means due at 120.
        if (retryAt < 0L || last == null || !last.draft.equals(draft) || now < retryAt) return false;
        // Cleared so the retry fires once; the refusal itself stays displayed.
        retryAt = -1L;
        return true;
    }
}
