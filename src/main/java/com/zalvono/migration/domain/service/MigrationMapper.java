package com.zalvono.migration.domain.service;

import com.zalvono.migration.domain.MigrationRecord;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;

/**
 * <p> This interface implements the SQL operations needed to register migrations and check to see if they have run or
 * not.
 * </p>
 */
public interface MigrationMapper {
  @Insert("INSERT into migrations (name, run_instant) VALUES(#{migration.name}, #{migration.runInstant})")
  void create(@Param("migration") MigrationRecord migration);

  /**
   * Returns null when no row matches, which Migrator reads as not yet run.
   */
  @Select("SELECT name, run_instant FROM migrations WHERE name = #{name}")
  @Results(@Result(property = "runInstant", column = "run_instant"))
  MigrationRecord retrieveMigration(String name);

  /**
   * FOR UPDATE locks the Migrator row until the surrounding transaction ends. If that row is
   * missing, nothing is locked.
   */
  @Select("SELECT type FROM locks WHERE type = 'com.zalvono.migration.Migrator' FOR UPDATE")
  String lock();
}
