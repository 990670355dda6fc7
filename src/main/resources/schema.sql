CREATE TABLE IF NOT EXISTS backend_info (
    host_name VARCHAR(255) NOT NULL PRIMARY KEY,
    rest_url VARCHAR(255),
    rest_user VARCHAR(255),
    rest_password VARCHAR(255),
    ssh_destination VARCHAR(255),
    ssh_password VARCHAR(255)
);
