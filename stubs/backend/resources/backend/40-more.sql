-- 更多功能（helper "more"）：优惠活动、ColorReader 设备、一张订单及其颜色、优惠活动的图片（对象存储）
create table App_Promotion (ID int auto_increment primary key, OrgNum varchar(20), Number varchar(40), Title varchar(200),
    Content varchar(4000), FileUrl varchar(500), StopFlag int default 0, CreateTime bigint);
create table App_Device (ID int auto_increment primary key, OrgNum varchar(20), Number varchar(100), Name varchar(100),
    ClientNum varchar(40), CreateTime bigint);

insert into App_Promotion (OrgNum, Number, Title, Content, FileUrl, CreateTime)
    values ('02', 'AP1', '新品色卡上市', '新品色卡已上市，欢迎到店选购。', 'https://images.example/promotion/ap1.png', 1700000000000);
insert into App_Promotion (OrgNum, Number, Title, Content, FileUrl, CreateTime)
    values ('02', 'AP2', '免费调色服务', '调色板可免费订购调色服务。', '', 1710000000000);
insert into App_Promotion (OrgNum, Number, Title, Content, FileUrl, StopFlag, CreateTime)
    values ('02', 'AP3', '已结束的活动', '已结束。', '', 1, 1690000000000);
insert into Oss_Object (Bucket, ObjectKey, ContentType, Data, CreateTime)
    values ('tutue', 'promotion/ap1.png', 'image/png', X'89504e470d0a1a0a0000000d4948445200000008000000080806000000c40fbe8b000000124944415478da637816c8f01f1f6618190a00fc008d817511e50c0000000049454e44ae426082', 0);

insert into App_Device (OrgNum, Number, Name, ClientNum, CreateTime) values ('02', 'CR20240001', 'ColorReader CR-1', 'C000001', 0);

insert into App_ColouredOrder (OrgNum, Number, PaletteNum, Fee, ContactName, Mobile, Address, Remark, ClientNum, CreateTime,
    delivery_mode, pay_id, amount, pay_time, pay_name, pay_status)
    values ('02', 'ACO1', 'APM1', 0.01, '张三', '13800138000', '城东路2号', '哑光效果', 'C000001', 1720000000000,
    1, 'APM1', 0.01, '2024-07-03 10:00:00', '免费打样', 2);
insert into App_ColouredOrderSub (MainId, CardId, L, A, B, SampleNum, SampleName, CardTypeNum, CardTypeName, BrandName)
    values ((select ID from App_ColouredOrder where Number = 'ACO1'), 1, 80.5, 2.1, 15.3, 'S1', 'OC-101', 'CT1', '经典色卡', '涂料配色');
insert into App_ColouredOrderSub (MainId, CardId, L, A, B, SampleNum, SampleName, CardTypeNum, CardTypeName, BrandName)
    values ((select ID from App_ColouredOrder where Number = 'ACO1'), 2, 45.0, -10.2, 30.8, 'S2', 'OC-102', 'CT1', '经典色卡', '涂料配色');
