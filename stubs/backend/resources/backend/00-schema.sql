-- Tables of the company server stand-in (see Backend.java). Every table has ID as its identity key;
-- flags are int 0/1; times are epoch milliseconds (bigint). Add your own tables in a file NN-area.sql.

create table Gy_Org (ID int auto_increment primary key, OrgNum varchar(20), Name varchar(100));

-- 客户（推荐人/供应商）
create table Gy_Customer (ID int auto_increment primary key, OrgNum varchar(20), Number varchar(40), Name varchar(100),
    Alias varchar(100), Tel varchar(40), Mobile varchar(40), Wechat varchar(100), Address varchar(200),
    CityName varchar(100), Nickname varchar(100), StopFlag int default 0);

-- 用户帐号
create table Gy_Client (ID int auto_increment primary key, OrgNum varchar(20) default '02', Number varchar(40), Name varchar(100),
    Mobile varchar(40), Password varchar(100), Address varchar(200), AvatarUrl varchar(500), CusNum varchar(40),
    RegistrationCode varchar(100), WxOpenId varchar(100), HuaweiUnionId varchar(100), StopFlag int default 0,
    Latitude double, Longitude double, LastLoginIp varchar(60), CityCode varchar(20), CityName varchar(100),
    AppVersion varchar(40), MobileType varchar(40), MobileVersionName varchar(40), MobileModel varchar(100),
    MobileManufacturer varchar(100), AndroidDeviceId varchar(100), CreateTime bigint);

-- 微信开放平台的授权码与令牌（代替微信服务器）
create table Wx_Auth (ID int auto_increment primary key, Code varchar(100), OpenId varchar(100), Nickname varchar(100),
    HeadImgUrl varchar(500), AccessToken varchar(100));

-- 短信网关（记录发出的短信）、推送通知、App 菜单及页面统计
create table Sys_SmsLog (ID int auto_increment primary key, Mobile varchar(40), TemplateCode varchar(60), Params varchar(1000), CreateTime bigint);
create table Sys_PushNotice (ID int auto_increment primary key, TableName varchar(60), Number varchar(40), Title varchar(200), Content varchar(1000), CreateTime bigint);
create table Sys_AppTrace (ID int auto_increment primary key, ClientNum varchar(40), Menu varchar(100), Item varchar(100), Page varchar(100), CreateTime bigint);

-- 色卡：品牌、色卡类型、颜色
create table Gy_Brand (ID int auto_increment primary key, OrgNum varchar(20), Number varchar(40), Name varchar(100), Logo varchar(200), StopFlag int default 0);
create table Gy_CardType (ID int auto_increment primary key, OrgNum varchar(20), Number varchar(40), Name varchar(100), BrandNum varchar(40),
    Logo varchar(200), Version int default 1, OrderBy int default 0, StopFlag int default 0);
create table App_ColorCard (ID int auto_increment primary key, Number varchar(40), Name varchar(100), CardTypeNum varchar(40), KeyWord varchar(200),
    HexString varchar(20), CanTrial int default 0, StopFlag int default 0, Lrv varchar(20), FloorPrice double default 0,
    L double, A double, B double);
create view Gy_CardType_ListExtend as
    select t.*, b.Name as BrandName, b.Logo as BrandLogo,
        (select count(*) from App_ColorCard c where c.CardTypeNum = t.Number and c.StopFlag = 0) as CardCount
    from Gy_CardType t left join Gy_Brand b on b.Number = t.BrandNum;
create view App_ColorCard_ListExtend as
    select c.*, t.Name as CardTypeName, t.BrandNum, b.Name as BrandName
    from App_ColorCard c left join Gy_CardType t on t.Number = c.CardTypeNum left join Gy_Brand b on b.Number = t.BrandNum;

-- 调色板
create table App_PaletteMain (ID int auto_increment primary key, OrgNum varchar(20), Number varchar(40), Name varchar(100), ClientNum varchar(40),
    FileUrl varchar(500), Remark varchar(1000), StopFlag int default 0, IsShared int default 0, SpaceNum varchar(40),
    VRRoomNum varchar(40), CreateTime bigint);
create table App_PaletteSub (ID int auto_increment primary key, MainId int, L double, A double, B double, HexString varchar(20),
    Remark varchar(1000), SampleNum varchar(40), SampleName varchar(100), CardTypeNum varchar(40), CardTypeName varchar(100),
    BrandName varchar(100), CardId int, FloorPrice double);
-- 调色板列表：颜色数及第一个颜色
create view App_PaletteMain_PaletteMainList as
    select m.*, (select count(*) from App_PaletteSub s where s.MainId = m.ID) as SubItemCount,
        f.L, f.A, f.B, f.HexString
    from App_PaletteMain m left join App_PaletteSub f on f.ID = (select min(s.ID) from App_PaletteSub s where s.MainId = m.ID);
-- 调色板明细：每个颜色一行（无颜色时一行）
create view App_PaletteMain_ListExtend as
    select m.*, s.ID as SubId, s.MainId, s.L, s.A, s.B, s.HexString, s.Remark as SubRemark, s.SampleNum, s.SampleName,
        s.CardTypeNum, s.CardTypeName, s.BrandName, s.CardId, s.FloorPrice, c.CanTrial
    from App_PaletteMain m left join App_PaletteSub s on s.MainId = m.ID left join App_ColorCard c on c.ID = s.CardId;

-- 调色服务订单
create table App_ColouredOrder (ID int auto_increment primary key, OrgNum varchar(20), Number varchar(40), PaletteNum varchar(40),
    Fee double, ContactName varchar(100), Mobile varchar(40), WeChat varchar(100), Address varchar(200), Remark varchar(1000),
    ClientNum varchar(40), CreateTime bigint, delivery_mode int, pay_id varchar(40), amount double, pay_time varchar(40),
    pay_name varchar(100), pay_status int);
create table App_ColouredOrderSub (ID int auto_increment primary key, MainId int, CardId int, L double, A double, B double,
    SampleNum varchar(40), SampleName varchar(100), CardTypeNum varchar(40), CardTypeName varchar(100), BrandName varchar(100));
