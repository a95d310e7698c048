-- The sample database sampledb that the data-source, business-view and report jobs query:
-- customers, products, their orders and order lines, a view of order totals and a procedure listing the
-- orders of a status.
-- Loaded by .ci/db; safe to run again (tables and rows are created only where missing).

CREATE TABLE IF NOT EXISTS customers (
  customer_id INT NOT NULL PRIMARY KEY COMMENT 'Customer number',
  name VARCHAR(50) NOT NULL COMMENT 'Customer name',
  city VARCHAR(30) COMMENT 'City',
  region VARCHAR(20) COMMENT 'Sales region',
  joined DATE COMMENT 'Customer since'
) COMMENT 'Customers';

CREATE TABLE IF NOT EXISTS products (
  product_id INT NOT NULL PRIMARY KEY COMMENT 'Product number',
  name VARCHAR(50) NOT NULL COMMENT 'Product name',
  category VARCHAR(30) COMMENT 'Product category',
  unit_price DECIMAL(10,2) NOT NULL COMMENT 'List price'
) COMMENT 'Products';

CREATE TABLE IF NOT EXISTS orders (
  order_id INT NOT NULL PRIMARY KEY COMMENT 'Order number',
  customer_id INT NOT NULL COMMENT 'Customer number',
  order_date DATE NOT NULL COMMENT 'Order date',
  status VARCHAR(12) NOT NULL COMMENT 'OPEN, SHIPPED or CANCELLED',
  shipped_at DATETIME NULL COMMENT 'Shipping time',
  FOREIGN KEY (customer_id) REFERENCES customers (customer_id)
) COMMENT 'Orders';

CREATE TABLE IF NOT EXISTS order_items (
  order_id INT NOT NULL COMMENT 'Order number',
  line_no INT NOT NULL COMMENT 'Line of the order',
  product_id INT NOT NULL COMMENT 'Product number',
  quantity INT NOT NULL COMMENT 'Quantity',
  unit_price DECIMAL(10,2) NOT NULL COMMENT 'Price of one unit',
  PRIMARY KEY (order_id, line_no),
  FOREIGN KEY (order_id) REFERENCES orders (order_id),
  FOREIGN KEY (product_id) REFERENCES products (product_id)
) COMMENT 'Order lines';

CREATE OR REPLACE VIEW order_totals AS
  SELECT o.order_id, o.customer_id, o.order_date, o.status, SUM(i.quantity * i.unit_price) AS total
  FROM orders o JOIN order_items i ON i.order_id = o.order_id
  GROUP BY o.order_id, o.customer_id, o.order_date, o.status;

INSERT IGNORE INTO customers (customer_id, name, city, region, joined) VALUES
  (1, 'Anna Berg', 'Oslo', 'North', '2021-01-15'),
  (2, 'Li Wei', 'Shanghai', 'East', '2021-03-02'),
  (3, 'Maria Lopez', 'Madrid', 'South', '2021-05-20'),
  (4, 'John Smith', 'London', 'West', '2021-07-11'),
  (5, 'Chen Jing', 'Beijing', 'East', '2022-01-08'),
  (6, 'Paul Martin', 'Paris', 'West', '2022-02-17'),
  (7, 'Sara Khan', 'Dubai', 'South', '2022-04-30'),
  (8, 'Tom Becker', 'Berlin', 'North', '2022-06-12'),
  (9, 'Yuki Sato', 'Tokyo', 'East', '2022-09-03'),
  (10, 'Olga Ivanova', 'Helsinki', 'North', '2023-01-21');

INSERT IGNORE INTO products (product_id, name, category, unit_price) VALUES
  (1, 'Laptop', 'Computers', 899.00),
  (2, 'Monitor', 'Computers', 189.50),
  (3, 'Keyboard', 'Accessories', 39.90),
  (4, 'Mouse', 'Accessories', 19.90),
  (5, 'Printer', 'Office', 149.00),
  (6, 'Paper', 'Office', 4.50),
  (7, 'Desk', 'Furniture', 259.00),
  (8, 'Chair', 'Furniture', 129.00);

INSERT IGNORE INTO orders (order_id, customer_id, order_date, status, shipped_at) VALUES
  (1, 8, '2023-01-14', 'SHIPPED', '2023-01-16 10:01:00'),
  (2, 5, '2023-01-25', 'SHIPPED', '2023-01-27 10:02:00'),
  (3, 2, '2023-02-05', 'OPEN', NULL),
  (4, 9, '2023-02-16', 'CANCELLED', NULL),
  (5, 6, '2023-02-27', 'SHIPPED', '2023-03-01 10:05:00'),
  (6, 3, '2023-03-10', 'SHIPPED', '2023-03-12 10:06:00'),
  (7, 10, '2023-03-21', 'SHIPPED', '2023-03-23 10:07:00'),
  (8, 7, '2023-04-01', 'OPEN', NULL),
  (9, 4, '2023-04-12', 'CANCELLED', NULL),
  (10, 1, '2023-04-23', 'SHIPPED', '2023-04-25 10:10:00'),
  (11, 8, '2023-05-04', 'SHIPPED', '2023-05-06 10:11:00'),
  (12, 5, '2023-05-15', 'SHIPPED', '2023-05-17 10:12:00'),
  (13, 2, '2023-05-26', 'OPEN', NULL),
  (14, 9, '2023-06-06', 'CANCELLED', NULL),
  (15, 6, '2023-06-17', 'SHIPPED', '2023-06-19 10:15:00'),
  (16, 3, '2023-06-28', 'SHIPPED', '2023-06-30 10:16:00'),
  (17, 10, '2023-07-09', 'SHIPPED', '2023-07-11 10:17:00'),
  (18, 7, '2023-07-20', 'OPEN', NULL),
  (19, 4, '2023-07-31', 'CANCELLED', NULL),
  (20, 1, '2023-08-11', 'SHIPPED', '2023-08-13 10:20:00'),
  (21, 8, '2023-08-22', 'SHIPPED', '2023-08-24 10:21:00'),
  (22, 5, '2023-09-02', 'SHIPPED', '2023-09-04 10:22:00'),
  (23, 2, '2023-09-13', 'OPEN', NULL),
  (24, 9, '2023-09-24', 'CANCELLED', NULL);

INSERT IGNORE INTO order_items (order_id, line_no, product_id, quantity, unit_price) VALUES
  (1, 1, 5, 2, 149.00),
  (1, 2, 8, 3, 129.00),
  (2, 1, 6, 3, 4.50),
  (2, 2, 1, 5, 899.00),
  (2, 3, 4, 2, 19.90),
  (3, 1, 7, 4, 259.00),
  (4, 1, 8, 5, 129.00),
  (4, 2, 3, 4, 39.90),
  (5, 1, 1, 1, 899.00),
  (5, 2, 4, 1, 19.90),
  (5, 3, 7, 1, 259.00),
  (6, 1, 2, 2, 189.50),
  (7, 1, 3, 3, 39.90),
  (7, 2, 6, 5, 4.50),
  (8, 1, 4, 4, 19.90),
  (8, 2, 7, 2, 259.00),
  (8, 3, 2, 5, 189.50),
  (9, 1, 5, 5, 149.00),
  (10, 1, 6, 1, 4.50),
  (10, 2, 1, 1, 899.00),
  (11, 1, 7, 2, 259.00),
  (11, 2, 2, 3, 189.50),
  (11, 3, 5, 4, 149.00),
  (12, 1, 8, 3, 129.00),
  (13, 1, 1, 4, 899.00),
  (13, 2, 4, 2, 19.90),
  (14, 1, 2, 5, 189.50),
  (14, 2, 5, 4, 149.00),
  (14, 3, 8, 3, 129.00),
  (15, 1, 3, 1, 39.90),
  (16, 1, 4, 2, 19.90),
  (16, 2, 7, 3, 259.00),
  (17, 1, 5, 3, 149.00),
  (17, 2, 8, 5, 129.00),
  (17, 3, 3, 2, 39.90),
  (18, 1, 6, 4, 4.50),
  (19, 1, 7, 5, 259.00),
  (19, 2, 2, 4, 189.50),
  (20, 1, 8, 1, 129.00),
  (20, 2, 3, 1, 39.90),
  (20, 3, 6, 1, 4.50),
  (21, 1, 1, 2, 899.00),
  (22, 1, 2, 3, 189.50),
  (22, 2, 5, 5, 149.00),
  (23, 1, 3, 4, 39.90),
  (23, 2, 6, 2, 4.50),
  (23, 3, 1, 5, 899.00),
  (24, 1, 4, 5, 19.90);

CREATE OR REPLACE PROCEDURE orders_of_status(IN p_status VARCHAR(12))
  SELECT order_id, customer_id, order_date FROM orders WHERE status = p_status ORDER BY order_id;
