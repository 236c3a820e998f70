/*
 * Presents a competitor that is either already saved (GetCompetitorSchema) or still unsaved
 * (CreateCompetitorSchema) through one set of getters. Its identity is the fixed ID alone, so
 * equality and hashing do not change when updateFrom swaps or edits the wrapped records. Lookups
 * of the competitor and its vehicles go through EventState maps keyed by that ID.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreateCompetitorSchema;
import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.model.PrevEntryInfoSchema;
import com.dormerix.model.UpdateCompetitorSchema;
import com.dormerix.timer.state.EventState;

import java.util.List;
import java.util.Objects;

public class UICompetitor {
	private GetCompetitorSchema competitor;
	private CreateCompetitorSchema unsavedCompetitor;
	/**
	 * Final and never touched by either updateFrom, so an instance keeps its identity across
	 * edits.
	 */
	private final ID id;

	private UICompetitor() {
		// Disallow the empty constructor.
		this.competitor = null;
		this.unsavedCompetitor = null;
		this.id = null;
	}

	public UICompetitor(GetCompetitorSchema competitor) {
		this.competitor = competitor;
		this.unsavedCompetitor = null;
		// The saved record's own id becomes the ID, so competitor must not be null here.
		this.id = new ID(competitor.getId());
	}

	public UICompetitor(CreateCompetitorSchema unsavedCompetitor, ID id) {
		this.competitor = null;
		this.unsavedCompetitor = unsavedCompetitor;
		this.id = id;
	}

	/**
	 * Takes both records from the other instance, nulls included, while keeping this id; for
	 * example, a saved record can replace an unsaved one.
	 */
	public void updateFrom(UICompetitor competitor) {
		this.competitor = competitor.competitor;
		this.unsavedCompetitor = competitor.unsavedCompetitor;
	}

	/**
	 * Copies the same five fields into whichever records are present; with neither set, nothing
	 * changes.
	 */
	public void updateFrom(UpdateCompetitorSchema schema) {
		if (this.competitor != null) {
			this.competitor
					.name(schema.getName())
					.phone(schema.getPhone())
					.email(schema.getEmail())
					.birthDate(schema.getBirthDate())
					.displayedCountry(schema.getDisplayedCountry());
		}
		if (this.unsavedCompetitor != null) {
			this.unsavedCompetitor
					.name(schema.getName())
					.phone(schema.getPhone())
					.email(schema.getEmail())
					.birthDate(schema.getBirthDate())
					.displayedCountry(schema.getDisplayedCountry());
		}
	}

	public static UICompetitor getById(EventState state, ID id) {
		return state.competitorsById.get(id);
	}

	public ID getId() {
		return this.id;
	}

	public List<UIVehicle> getVehicles(EventState state) {
		return state.vehiclesByCompetitor.get(this.id);
	}

	/**
	 * Reads the saved record first, then the unsaved one; getEmail and getPhone follow the same
	 * order.
	 */
	public String getName() {
		if (this.competitor != null) {
			return this.competitor.getName();
		} else if(this.unsavedCompetitor != null) {
			return this.unsavedCompetitor.getName();
		} else {
			return null;
		}
	}

	public String getEmail() {
		if (this.competitor != null) {
			return this.competitor.getEmail();
		} else if(this.unsavedCompetitor != null) {
			return this.unsavedCompetitor.getEmail();
		} else {
			return null;
		}
	}

	public String getPhone() {
		if (this.competitor != null) {
			return this.competitor.getPhone();
		} else if(this.unsavedCompetitor != null) {
			return this.unsavedCompetitor.getPhone();
		} else {
			return null;
		}
	}

	/**
	 * Only a saved record carries previous-entry info, so an unsaved competitor yields null.
	 */
	public PrevEntryInfoSchema getPreviousEntryInfo() {
		if (this.competitor != null) {
			return this.competitor.getLastEntryInfo();
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		String name = getName();
		// A missing name renders as an empty string rather than "null".
		return name == null ? "" : name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		UICompetitor that = (UICompetitor) o;
		return Objects.equals(id, that.id);
	}

	@Override
	public int hashCode() {
		// Hashes only the id, matching equals.
		return id.hashCode();
	}
}
