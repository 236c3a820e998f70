package com.dormerix.model;

/**
 * A competitor not yet saved.
 */
public class CreateCompetitorSchema extends CompetitorFields<CreateCompetitorSchema> {
}
