-- Tables that the MySQL paths of the code read or write (columns from the SQL in the code)
create table if not exists sdk_sms_send (
  msg_id        int auto_increment primary key,
  user_id       varchar(20),
  schedule_type varchar(1),
  send_date     varchar(14),
  cdr_id        varchar(40),
  subject       varchar(200),
  callback      varchar(20),
  sms_msg       varchar(400),
  dest_count    int,
  dest_info     varchar(200)
);
create table if not exists sdk_mms_send (
  msg_id        int auto_increment primary key,
  user_id       varchar(20),
  schedule_type varchar(1),
  now_date      varchar(14),
  send_date     varchar(14),
  cdr_id        varchar(40),
  subject       varchar(200),
  callback      varchar(20),
  mms_msg       varchar(4000),
  dest_count    int,
  dest_info     varchar(200)
);
create table if not exists sdk_fms_send (
  msg_id        int auto_increment primary key,
  user_id       varchar(20),
  schedule_type varchar(1),
  send_date     varchar(14),
  cdr_id        varchar(40),
  subject       varchar(200),
  callback      varchar(20),
  msg_subtype   varchar(10),
  attach_file   varchar(200),
  dest_count    int,
  dest_info     varchar(200)
);
create table if not exists zip_info (
  zip_id    varchar(10),
  zip_cd    varchar(10),
  seq_id    varchar(10),
  state     varchar(50),
  city      varchar(50),
  dong      varchar(50),
  bunji     varchar(50),
  addr2     varchar(100),
  island    varchar(50),
  search_nm varchar(100),
  row_sts   int default 0
);
create table if not exists road_zip (
  road_id  varchar(20),
  road_cd  varchar(20),
  road_nm  varchar(100),
  zip_id   varchar(10),
  state    varchar(50),
  city     varchar(50),
  dong     varchar(50),
  bunji    varchar(50),
  addr1    varchar(100),
  addr2    varchar(100),
  row_sts  int default 0
);
create table if not exists host_mst (
  host_id  varchar(50) primary key,
  host_ip  varchar(50)
);
create table if not exists host_ddn (
  ddn_id         varchar(50) primary key,
  link_auth      varchar(400),
  provider       varchar(10),
  protocol       varchar(10),
  host_id        varchar(50),
  host_conn_port varchar(10),
  host_path      varchar(200),
  host_conn_acct varchar(50),
  host_conn_pwd  varchar(50),
  pooltime       int,
  maxcount       int
);
create table if not exists idc_system (
  system_cd      varchar(50) primary key,
  db_kind        varchar(10),
  server_id      varchar(50),
  host_conn_port varchar(10),
  host_conn_acct varchar(50),
  host_conn_pwd  varchar(50),
  db_nm          varchar(50),
  pool_tm        int,
  max_conn_cnt   int
);
create table if not exists cert_mast (
  hqof_idcd      varchar(20),
  cert_idcd      varchar(100),
  cert_code      varchar(100),
  cert_pswd      varchar(100),
  cert_stat_dvcd varchar(4),
  cert_cont      int default 0,
  used_dttm      varchar(14),
  dsse_yorn      varchar(1),
  line_stat      int default 0,
  primary key (hqof_idcd, cert_idcd)
);
create table if not exists optn_mast (
  hqof_idcd      varchar(20),
  optn_idcd      varchar(50),
  optn_yorn_valu varchar(10),
  optn_logc_valu varchar(10)
);
create table if not exists bzpl_mast (
  bzpl_idcd  varchar(20) primary key,
  line_stat  int default 0
);
create table if not exists user_mast (
  user_idcd  varchar(20) primary key,
  lgin_idcd  varchar(50),
  line_stat  int default 0
);
