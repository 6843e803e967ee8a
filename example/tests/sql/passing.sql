SELECT 1;
SELECT COUNT(*) FROM information_schema.TABLES;
