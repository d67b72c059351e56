package com.zalvono.migration.domain;

import java.time.ZonedDateTime;
import java.util.Objects;

/**
 * This is a Java object that is stored in the database to represent a migration that was run.
 */
public class MigrationRecord {
  /**
   * The unique name of the migration.
   */
  public String name;

  /**
   * The instant in time that the migration was run.
   */
  public ZonedDateTime runInstant;

  /**
   * This no-arg constructor lets the mapper build a record from a result row and then set its
   * fields.
   */
  public MigrationRecord() {
  }

  public MigrationRecord(String name, ZonedDateTime runInstant) {
    this.name = name;
    this.runInstant = runInstant;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MigrationRecord that = (MigrationRecord) o;
    // Equality covers both fields, so two records for the same name with different run instants
    // are unequal.
    return Objects.equals(name, that.name) &&
        Objects.equals(runInstant, that.runInstant);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, runInstant);
  }
}
