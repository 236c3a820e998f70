/*
 * Adds the saved id and the last entry to the shared competitor fields. Inherited setters return
 * GetCompetitorSchema, so id and lastEntryInfo can follow them in one chain.
 */
package com.dormerix.model;

/**
 * A saved competitor, with its id and its last entry.
 */
public class GetCompetitorSchema extends CompetitorFields<GetCompetitorSchema> {
    private String id;
    private PrevEntryInfoSchema lastEntryInfo;

    public GetCompetitorSchema id(String id) {
        this.id = id;
        return this;
    }

    public GetCompetitorSchema lastEntryInfo(PrevEntryInfoSchema lastEntryInfo) {
        this.lastEntryInfo = lastEntryInfo;
        return this;
    }

    public String getId() {
        return id;
    }

    public PrevEntryInfoSchema getLastEntryInfo() {
        return lastEntryInfo;
    }
}
