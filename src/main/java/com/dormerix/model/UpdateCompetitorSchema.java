package com.dormerix.model;

/**
 * New values for a competitor's fields.
 */
public class UpdateCompetitorSchema extends CompetitorFields<UpdateCompetitorSchema> {
}
