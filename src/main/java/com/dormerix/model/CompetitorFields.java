/*
 * Stores five competitor strings behind fluent setters and plain getters. The self-bound type
 * parameter T lets a chain such as new CreateCompetitorSchema().name(driver) keep the subclass
 * type, so subclass-only setters can still follow inherited ones.
 */
package com.dormerix.model;

/**
 * The competitor fields the create, get and update schemas share; each setter returns the schema
 * itself.
 */
public abstract class CompetitorFields<T extends CompetitorFields<T>> {
    private String name;
    private String phone;
    private String email;
    private String birthDate;
    private String displayedCountry;

    /**
     * The unchecked cast holds because each subclass passes itself as T, as the create, get and
     * update schemas all do.
     */
    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T name(String name) {
        this.name = name;
        return self();
    }

    public T phone(String phone) {
        this.phone = phone;
        return self();
    }

    public T email(String email) {
        this.email = email;
        return self();
    }

    /** ISO date, e.g. "1990-04-30". */
    public T birthDate(String birthDate) {
        // Stored as given, with no parsing or format check.
        this.birthDate = birthDate;
        return self();
    }

    public T displayedCountry(String displayedCountry) {
        this.displayedCountry = displayedCountry;
        return self();
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getDisplayedCountry() {
        return displayedCountry;
    }
}
