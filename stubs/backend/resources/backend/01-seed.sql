-- Seed rows: the organisation, a referrer customer and a test account (mobile 13800138000, password 123456).
insert into Gy_Org (OrgNum, Name) values ('02', '涂料配色');
insert into Gy_Customer (OrgNum, Number, Name, Alias, Tel, Mobile, WeChat, Address, CityName, Nickname)
    values ('02', 'CUS000001', '城东涂料经营部', '城东涂料', '02100000001', '13900139000', 'chengdong_tl', '城东路1号', '上海市', '城东涂料');
insert into Gy_Client (OrgNum, Number, Name, Mobile, Password, CusNum, CreateTime)
    values ('02', 'C000001', '张三', '13800138000', '123456', 'CUS000001', 0);
