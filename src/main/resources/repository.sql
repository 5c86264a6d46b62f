-- Repository tables that the config module reads and writes (MariaDB/MySQL).
create table t_user (
	c_userid varchar(255) not null primary key,
	c_username varchar(255),
	c_useralias varchar(255),
	c_userdesc varchar(255)
);
create table t_group (
	c_groupid varchar(255) not null primary key,
	c_groupname varchar(255)
);
create table t_group_user (
	c_groupid varchar(255) not null,
	c_userid varchar(255) not null,
	c_isdefault char(1),
	primary key (c_groupid, c_userid)
);
create table t_userattr (
	c_userid varchar(255) not null
);
create table t_userconfig (
	c_userid varchar(255) not null
);
create table t_user_role (
	c_userid varchar(255) not null
);
create table t_systemconfig (
	c_key varchar(255) not null primary key,
	c_value varchar(255)
);
