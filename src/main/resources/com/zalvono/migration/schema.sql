CREATE TABLE migrations (
  name VARCHAR(255) NOT NULL PRIMARY KEY,
  run_instant DATETIME(6) NOT NULL
);

CREATE TABLE locks (
  type VARCHAR(255) NOT NULL PRIMARY KEY
);

INSERT INTO locks (type) VALUES ('com.zalvono.migration.Migrator');
