/*
 * Holds the shared constant strings and numbers the rest of the app reads. These include server
 * endpoint addresses for login, pictures, hobbies, aggregates, barrages, messages and upgrades,
 * plus response status codes, lookup names, intent action names, and analytics page and event
 * names. There is no state or behaviour: every member is a static final value reached as
 * Constants.X or Constants.Analytics.X. Static final String and int literals are inlined into the
 * classes that use them, so a changed value only takes effect once those classes are recompiled.
 */
package com.teltevik;

/**
 * No constructor is declared, so the implicit public one allows instances, but there is no
 * instance member; all access goes through the class name.
 */
public class Constants {
	/**
	 * Every endpoint address below is written out in full rather than built from this base. Moving
	 * to another host or context path therefore means editing each string, including
	 * UPLOADIMG_URL, which holds the same text as this one. Because of the trailing slash, a
	 * relative path such as customer/autoLogin.do would be appended directly with no extra
	 * separator.
	 */
	public static final String SERVICE_URL = "http://203.0.113.10:8080/zher-web-api/";
	
	
	/**
	 * This is a name, not a value; anything stored or read under it depends on the exact text
	 * customerName, including its casing.
	 */
	public static final String CUSTOMERNAME = "customerName";
	
	/**
	 * Status codes are Strings, so comparisons must use equals on the raw text: a code of "0"
	 * matches SERVICE_CODE_SUCCESS, while "00" or " 0" does not, even though both parse to the
	 * same number.
	 */
	public static final String SERVICE_CODE_SUCCESS = "0";
	/**
	 * The failure and parameter-error codes are negative, while SERVICE_CODE_ERROR is positive. A
	 * test that only looks for a leading minus sign would catch -1 and -2 but miss "1", so check
	 * each constant explicitly.
	 */
	public static final String SERVICE_CODE_FAILED = "-1";
	public static final String SERVICE_CODE_PARAMERROR = "-2";
	public static final String SERVICE_CODE_ERROR = "1";
	
	//服务器图片上传地址
	public static final String UPLOADIMG_URL = "http://203.0.113.10:8080/zher-web-api/";
	
	//图片尺寸
	public static final int IMAGESIZE = 512;

	//登录
	public static final String LOGIN_CUSTOMER = "http://203.0.113.10:8080/zher-web-api/customer/getCustomerInfo.do";
	//注册
	public static final String REGIST_CUSTOMER = "http://203.0.113.10:8080/zher-web-api/customer/customerRegist.do";
	//发送邮件
	public static final String FORGET_PASSWORD = "http://203.0.113.10:8080/zher-web-api/mail/sendmail.do";
	//重置密码
	public static final String RESETPASSWORD_CUSTOMER = "http://203.0.113.10:8080/zher-web-api/customer/updateCustomerPassword.do";
	//自动登录
	public static final String AUTO_LOGIN_CUSTOMER = "http://203.0.113.10:8080/zher-web-api/customer/autoLogin.do";
	//编辑用户信息
	public static final String UPDATECUSTOMERINFO_CUSTOMER = "http://203.0.113.10:8080/zher-web-api/customer/updateCustomerInfo.do";
    
	//发布图片
	public static final String PUBLISH_IMAGE = "http://203.0.113.10:8080/zher-web-api/picture/uploadPicInfoLables.do";
	//获取热门图片
	public static final String HOT_PICS = "http://203.0.113.10:8080/zher-web-api/picture/getHotPics.do";
	//图片点赞
	public static final String HOT_PIC_PRAISE = "http://203.0.113.10:8080/zher-web-api/picture/praisePic.do";
	//图片屏蔽
	public static final String IMAGE_MASK = "http://203.0.113.10:8080/zher-web-api/picture/shieldAggregatePic.do";
	//获取图片标签
	public static final String HOT_PIC_LABEL = "http://203.0.113.10:8080/zher-web-api/picture/getPicLable.do";
	//获取图片详情
	public static final String HOT_PIC_DETAIL = "http://203.0.113.10:8080/zher-web-api/picture/getPicDetail.do";
	//收藏图片接口
	public static final String HOT_PIC_COLLECT = "http://203.0.113.10:8080/zher-web-api/picture/collectPic.do";
	//取消收藏的图片接口
	public static final String HOT_PIC_CANCEL_COLLECT = "http://203.0.113.10:8080/zher-web-api/picture/cancelcPicCollection.do";
	
	//修改爱好
	public static final String EDITPERSONNALHOBBIES_HOBBY = "http://203.0.113.10:8080/zher-web-api/hobby/editPersonnalHobbies.do";
	//获取爱好列表
	public static final String GETCLASSIFICATIONSPERSONAL_HOBBY = "http://203.0.113.10:8080/zher-web-api/hobby/getClassificationsPersonal.do";
	//获取所有爱好
	public static final String GETCLASSIFICATIONS_HOBBY = "http://203.0.113.10:8080/zher-web-api/hobby/getClassifications.do";
	//获取用户爱好
	public static final String GETCUSTOMERCLASSIFICATIONS_HOBBY = "http://203.0.113.10:8080/zher-web-api/hobby/getCustomerClassifications.do";
	//获取其他用户的爱好
	public static final String GETOTHERCUSTOMERCLASSIFICATIONSL_HOBBY = "http://203.0.113.10:8080/zher-web-api/hobby/getOtherCustomerClassifications.do";

	//文件上传
	public static final String UPLOAD_FILE = "http://203.0.113.10:8080/zher-web-api/picture/uploadFile.do";
	//静态标签
	public static final String STATIC_LABEL_LIST = "http://203.0.113.10:8080/zher-web-api/picture/getPersonLable.do";
	//动态标签
	public static final String DYNAMIC_LABEL_LIST = "http://203.0.113.10:8080/zher-web-api/lable/getAutoLable.do";
		
	//热门聚合
	public static final String GATHER_LIST = "http://203.0.113.10:8080/zher-web-api/aggregates/getHotAggregates.do";
	//用户所有聚合
	public static final String GATHER_PICK_LIST = "http://203.0.113.10:8080/zher-web-api/aggregates/getAllCustomerAggregates.do";
	//禁言聚合成员
	public static final String MASK_GATHER_CUSTOMER = "http://203.0.113.10:8080/zher-web-api/aggregates/gagAggregateCustomer.do";
	//屏蔽聚合成员
	public static final String SHIELD_GATHER_CUSTOMER = "http://203.0.113.10:8080/zher-web-api/aggregates/shieldAggregateCustomer.do";
	
	//加入聚合
	public static final String GATHER_JOIN = "http://203.0.113.10:8080/zher-web-api/aggregates/joinAggregate.do";
	//聚合成员
	public static final String GETAGGCUSTOMERS = "http://203.0.113.10:8080/zher-web-api/aggregates/getAggCustomers.do";
	//邀请好友
	public static final String GATHER_INVITE = "http://203.0.113.10:8080/zher-web-api/aggregates/inviteAggregate.do";
	//退出聚合
	public static final String GATHER_QUIT = "http://203.0.113.10:8080/zher-web-api/aggregates/quitAggregate.do";
	//解散聚合
	public static final String GATHER_DELTE = "http://203.0.113.10:8080/zher-web-api/aggregates/disbandAggregate.do";
	//聚合详情
	public static final String GATHER_DETAIL = "http://203.0.113.10:8080/zher-web-api/aggregates/getAggInfo.do";
	//聚合图片列表
	public static final String GATHER_IMAGE_LIST = "http://203.0.113.10:8080/zher-web-api/aggregates/getAggPics.do";
	//搜索聚合
	public static final String SEARCH_GATHER_LIST = "http://203.0.113.10:8080/zher-web-api/aggregates/searchAggregates.do";
	
	//创建聚合
	public static final String AGGREGATES = "http://203.0.113.10:8080/zher-web-api/aggregates/createAggregate.do";
	
	//弹幕发布
	public final static String DANMAK_ADD = "http://203.0.113.10:8080/zher-web-api/barrage/addBarrage.do";
	//弹幕滚动
	public final static String DANMAK_SCROLL = "http://203.0.113.10:8080/zher-web-api/barrage/getHotBarrages.do";
	//点赞评论
	public final static String DANMAK_PRAISE = "http://203.0.113.10:8080/zher-web-api/barrage/praiseBarrage.do";
	//展示楼层回复
	public final static String DANMAK_PPT = "http://203.0.113.10:8080/zher-web-api/barrage/getBarragesForPage.do";
	//回复楼层
	public final static String DANMAK_REPLY = "http://203.0.113.10:8080/zher-web-api/barrage/replyBarrage.do";
	//举报内容；
	public final static String DANMAK_REPORT = "http://203.0.113.10:8080/zher-web-api/barrage/reportBarrage.do";
	
	//删除图片
	public final static String DELETEPICTURE = "http://203.0.113.10:8080/zher-web-api/picture/deletePicture.do";
	
	//获取收藏图片接口
	public final static String GETCOLLECTEDPICS = "http://203.0.113.10:8080/zher-web-api/picture/getCollectedPics.do";
	//获取个人发布的图片
	public static final String GETPRIVATEPICS = "http://203.0.113.10:8080/zher-web-api/picture/getPrivatePics.do";
	
	//获取其他人信息
	public static final String GETOTHERPERSONINFO = "http://203.0.113.10:8080/zher-web-api/customer/getOtherPersonInfo.do";
	//关注当前用户
	public static final String PAYATTENTION = "http://203.0.113.10:8080/zher-web-api/customer/payAttention.do";
	//取消关注当前用户
	public static final String CANCELATTENTION = "http://203.0.113.10:8080/zher-web-api/customer/cancelAttention.do";
	//获取关注列表
	public static final String ATTENTION_LIST = "http://203.0.113.10:8080/zher-web-api/customer/getCustomerAttentions.do";	
	//获取好友列表
	public static final String FREINT_LIST = "http://203.0.113.10:8080/zher-web-api/customer/getCustomerAttentions.do";	
	// 获取搜索结果
	public static final String SEARCHCUSTOMERINFO = "http://203.0.113.10:8080/zher-web-api/customer/searchCustomerInfo.do";
	// 获取个人聚合
	public static final String GETPERSONNALAGGREGATES = "http://203.0.113.10:8080/zher-web-api/aggregates/getPersonnalAggregates.do";
	
	//粉丝列表
	public static final String FANS_LIST = "http://203.0.113.10:8080/zher-web-api/customer/getCustomerFans.do";
	//添加发票
	public static final String ADDINVOICE = "http://203.0.113.10:8080/zher-web-api/invoice/addInvoice.do";
	//添加消息
	public static final String ADDMESSAGE = "http://203.0.113.10:8080/zher-web-api/message/addMessage.do";
	//获取私有聚合
	public static final String GETPRIVATEAGGREGATES = "http://203.0.113.10:8080/zher-web-api/aggregates/getPrivateAggregates.do";
	//私信会话列表
	public static final String GETMESSAGEUSERLIST = "http://203.0.113.10:8080/zher-web-api/message/getMessageUserList.do";		
	//聊天消息列表
	public static final String GETMESSAGELISTBYUSER = "http://203.0.113.10:8080/zher-web-api/message/getCustomerHisMessage.do";	
	//根据用户code获取消息
	public static final String GETMESSAGEBYCUSTOMERCODE = "http://203.0.113.10:8080/zher-web-api/message/getMessageByCustomerCode.do";	
	
	//升级请求
	public static final String UPGRADE_REQUEST = "http://203.0.113.10:8080/zher-web-api/updateversion/autoUpdate.do";
	
	//更新聚合
	public static final String UPLOAD_AGGREGATE_FILE = "http://203.0.113.10:8080/zher-web-api/aggregates/updateAggregate.do";
	
	//头像上传
	public static final String UPLOAD_HEADPIC_FILE="http://203.0.113.10:8080/zher-web-api/customer/updateCustomerHeadPic.do";
	
	// Crop Image path
	public static final String CROP_IMAGE_PATH = "cropImamge";
	
	/**
	 * These three hold names, not the remembered flag, user name or password themselves; changing
	 * the text of a name means anything saved under the old text is no longer found through it.
	 */
	public final static String IS_REMENBERPASSWORD = "is_remenberpassword";
	public final static String USERNAME = "username";
	public final static String PASSWORD = "password";
	
	/**
	 * A plain int with no unit in its name or value; its meaning is set by the code that consumes
	 * it, so read that use before changing the number, which every referencing class shares.
	 */
	public static final int CONNECTIONTIMEOUT = 300000;
	
	/**
	 * Action strings are matched by their exact text, not by the constant name. The first five end
	 * in a short suffix such as HOME_IMAGE, while those from INTENT_ACTION_MY_GATHER onward repeat
	 * INTENT_ACTION_ inside the value. Senders and receivers should therefore both use these
	 * constants rather than retyped strings.
	 */
	public static final String INTENT_ACTION_HOME_IMAGE 		   = "com.teltevik.action.HOME_IMAGE";
	public static final String INTENT_ACTION_HOME_FINDER 		   = "com.teltevik.action.HOME_FINDER";
	public static final String INTENT_ACTION_HOT_IMAGE_LIST 	   = "com.teltevik.action.HOT_IMAGE_LIST";
	public static final String INTENT_ACTION_SEARCH_LIST 	       = "com.teltevik.action.SEARCH_LIST";
	public static final String INTENT_ACTION_IMAGE_FILTER 	       = "com.teltevik.action.IMAGE_FILTER";
	public static final String INTENT_ACTION_MY_GATHER 	           = "com.teltevik.action.INTENT_ACTION_MY_GATHER";
	public static final String INTENT_ACTION_MY_RELEASE 	       = "com.teltevik.action.INTENT_ACTION_MY_RELEASE";
	public static final String INTENT_ACTION_MY_FAVORITE 	       = "com.teltevik.action.INTENT_ACTION_MY_FAVORITE";
	public static final String INTENT_ACTION_IMAGEDETAIL_GATHER_MEMBER = "com.teltevik.action.INTENT_ACTION_IMAGEDETAIL_GATHER_MEMBER";
	public static final String INTENT_ACTION_JOIN_GATHER 		   =  "com.teltevik.action.INTENT_ACTION_JOIN_GATHER";
	public static final String INTENT_ACTION_GATHER_NAME 		   =  "com.teltevik.action.INTENT_ACTION_GATHER_NAME";
	
	/**
	 * The text here is all lower case (customertype), unlike CUSTOMERNAME's customerName, so match
	 * the exact spelling when reading or writing under it.
	 */
	public static final String CUSTOMERTYPE = "customertype";
	
	/**
	 * Interface members are implicitly public, static and final, and a nested interface is
	 * implicitly static, so these are reached as Constants.Analytics.PAGE_LOGIN with no instance.
	 * Values split by prefix into PAGE_ and EVENT_ strings, and each value equals its constant's
	 * name except EVENT_SEARCH_CLICK.
	 */
	public interface Analytics{
		public static final String PAGE_SPLASH = "PAGE_SPLASH";
		public static final String PAGE_LOGIN = "PAGE_LOGIN";
		public static final String PAGE_HOT_IMAGES = "PAGE_HOT_IMAGES";
		public static final String PAGE_COLLECTION_IMAGES = "PAGE_COLLECTION_IMAGES";
		/**
		 * Login and registration each have one CLICK value plus separate SUCCEED and FAILED
		 * values, so an attempt and its outcome are recorded as two distinct strings.
		 */
		public static final String EVENT_CLICK_LOGIN = "EVENT_CLICK_LOGIN";
		public static final String EVENT_LOGIN_SUCCEED = "EVENT_LOGIN_SUCCEED";
		public static final String EVENT_LOGIN_FAILED = "EVENT_LOGIN_FAILED";
		public static final String PAGE_REGISTER = "PAGE_REGISTER";
		public static final String EVENT_CLICK_REGISTER = "EVENT_CLICK_REGISTER";
		public static final String EVENT_REGISTER_SUCCEED = "EVENT_REGISTER_SUCCEED";
		public static final String EVENT_REGISTER_FAILED = "EVENT_REGISTER_FAILED";
		public static final String EVENT_CLICK_PUBLISH = "EVENT_CLICK_PUBLISH";
		public static final String EVENT_PROFILE_CLICK = "EVENT_PROFILE_CLICK";
		public static final String EVENT_PHOTO_CLICK = "EVENT_PHOTO_CLICK";
		public static final String EVENT_CLICK_CREATE_COLLECTION = "EVENT_CLICK_CREATE_COLLECTION";
		public static final String EVENT_PUBLISH_DANMAKU = "EVENT_PUBLISH_DANMAKU";
		/**
		 * The publish and create groups add a third failure value ending in _NETWORK, so failure
		 * reporting has to choose between the plain FAILED value and the _NETWORK one.
		 */
		public static final String EVENT_PUBLISH_SUCCEED = "EVENT_PUBLISH_SUCCEED";
		public static final String EVENT_PUBLISH_FAILED = "EVENT_PUBLISH_FAILED";
		public static final String EVENT_PUBLISH_FAILED_NETWORK = "EVENT_PUBLISH_FAILED_NETWORK";
		public static final String EVENT_CLICK_CREATE_DANMAKU = "EVENT_CLICK_CREATE_DANMAKU";
		public static final String EVENT_CLICK_CREATE_FAILED = "EVENT_CLICK_CREATE_FAILED";
		public static final String EVENT_CLICK_CREATE_FAILED_NETWORK = "EVENT_CLICK_CREATE_FAILED_NETWORK";
		public static final String EVENT_CLICK_CREATE_SUCCEED = "EVENT_CLICK_CREATE_SUCCEED";
		public static final String EVENT_CREATE_DANMAKU_SUCCEED = "EVENT_CREATE_DANMAKU_SUCCEED";
		public static final String EVENT_CREATE_DANMAKU_FAILED = "EVENT_CREATE_DANMAKU_FAILED";
		/**
		 * This is the only value that differs from its constant name: reports carry EVENT_SEARCH,
		 * not EVENT_SEARCH_CLICK, so any filter on the collected data must use the shorter text.
		 */
		public static final String EVENT_SEARCH_CLICK = "EVENT_SEARCH";
		/**
		 * EVENT_SET_TAG is a separate value beside the STATIC and MOVABLE variants, so recording
		 * one of the three does not imply the others.
		 */
		public static final String EVENT_SET_TAG = "EVENT_SET_TAG";
		public static final String EVENT_SET_STATIC_TAG = "EVENT_SET_STATIC_TAG";
		public static final String EVENT_SET_MOVABLE_TAG = "EVENT_SET_MOVABLE_TAG";
		public static final String EVENT_CLICK_SHARE = "EVENT_CLICK_SHARE";
		public static final String EVENT_SET_FILTER = "EVENT_SET_FILTER";
	}
	

	
}
