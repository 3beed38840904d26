-- Sample tables for the MySQL examples: mysql -h127.0.0.1 -uroot test < examples/mysql-sample.sql
DROP TABLE IF EXISTS ex_orders;
DROP TABLE IF EXISTS ex_customers;
CREATE TABLE ex_customers (id INT PRIMARY KEY, name VARCHAR(50), creation_date DATETIME, last_update_date DATETIME);
CREATE TABLE ex_orders (id INT PRIMARY KEY, customer_id INT, amount DECIMAL(10,2), last_update_date DATETIME,
    FOREIGN KEY (customer_id) REFERENCES ex_customers(id));
INSERT INTO ex_customers VALUES (1, 'Ann', '2024-01-01 10:00:00', '2024-02-01 10:00:00'),
    (2, 'Bob', '2024-03-01 10:00:00', '2024-03-05 10:00:00');
INSERT INTO ex_orders VALUES (10, 1, 12.50, '2024-02-02 09:00:00'), (11, 2, 7.25, '2024-03-06 09:00:00'),
    (12, 2, 100.00, '2024-03-07 09:00:00');
