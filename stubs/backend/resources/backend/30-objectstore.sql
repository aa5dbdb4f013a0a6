-- 对象存储（OSS 的代替）：OssObj 上传的对象，图片服务器与分享页面服务器从这里读出（见 ObjectStore.java）
create table Oss_Object (ID int auto_increment primary key, Bucket varchar(60), ObjectKey varchar(500), ContentType varchar(100),
    Data blob, CreateTime bigint);
