-- Makes MariaDB (or MySQL) ready for the example configuration and the tests: the test database
-- and the account that the generated plans connect with.
CREATE DATABASE IF NOT EXISTS test;
CREATE USER IF NOT EXISTS 'jmeter'@'localhost' IDENTIFIED BY 'jmeter';
CREATE USER IF NOT EXISTS 'jmeter'@'127.0.0.1' IDENTIFIED BY 'jmeter';
GRANT ALL ON test.* TO 'jmeter'@'localhost';
GRANT ALL ON test.* TO 'jmeter'@'127.0.0.1';
