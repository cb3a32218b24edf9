package com.calldorado.search;

/** The result of looking up a caller: name, spam score, carrier and whether the number is blocked. */
public class Search {
    private final String name;
    private final int score;
    private final boolean spam;
    private final boolean isPrivate;
    private final Carrier carrier;
    private final int simSlot;
    private final SearchData searchData;

    public Search(String name, int score, boolean spam, boolean isPrivate, Carrier carrier, int simSlot, SearchData searchData) {
        this.name = name;
        this.score = score;
        this.spam = spam;
        this.isPrivate = isPrivate;
        this.carrier = carrier;
        this.simSlot = simSlot;
        this.searchData = searchData;
    }

    /** A search that found nothing: no name, no carrier, score 0, SIM slot -1. */
    public static Search createEmpty() {
        return new Search(null, 0, false, false, null, -1, null);
    }

    /** The search's data about the number, or null when there is no search or no data. */
    public static SearchData getSearchData(Search search) {
        return search == null ? null : search.searchData;
    }

    /** The caller's score; it belongs to the caller, so it is the same on any SIM and when roaming. */
    public int getScore(int simSlot, boolean roaming) {
        return score;
    }

    public String getName() {
        return name;
    }

    public boolean isSpam() {
        return spam;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public Carrier getCarrier() {
        return carrier;
    }

    public int getSimSlot() {
        return simSlot;
    }

    /** The caller's carrier. */
    public static class Carrier {
        private final String carrierName;

        public Carrier(String carrierName) {
            this.carrierName = carrierName;
        }

        public String getCarrierName() {
            return carrierName;
        }
    }

    /** What is known about the number itself. */
    public static class SearchData {
        private final boolean blocked;

        public SearchData(boolean blocked) {
            this.blocked = blocked;
        }

        public boolean isBlocked() {
            return blocked;
        }
    }
}
