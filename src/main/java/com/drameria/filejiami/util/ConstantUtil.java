/*
 * Holds constants shared across the app. These include the database file name, preference keys and
 * activity tab indices. Integer codes for joke type, length and read status sit next to label
 * arrays indexed by those codes. The nested system class keeps runtime settings in static fields.
 * A code and its label's array position must stay in step.
 */
package com.drameria.filejiami.util;

public class ConstantUtil {
	
	public static final String DB_NAME = "anylocker.db";
	/**
	 * App type codes run 0 to 2 and status codes 1 to 3, so a stored status of 0 matches neither
	 * set.
	 */
	public static final String APP_TYPE = "app_type";
	public static final String APP_STATUS = "app_status";
	public static final int APP_TYPE_ALL = 0;
	public static final int APP_TYPE_USER = 1;
	public static final int APP_TYPE_SYSTEM = 2;
	public static final int APP_STATUS_LOCK = 1;
	public static final int APP_STATUS_UNLOCK = 2;
	public static final int APP_STATUS_HIDE = 3;
	
	/**
	 * These are keys for stored settings. DataBaseUtil.getRandomJoke reads XML_NODE_INIT_DB_APP
	 * with a default of false to choose between help text and a joke.
	 */
	public static final String XML_NODE_PASSWORD = "password";
	public static  final String XML_NODE_SELF_PASSWORD = "self_password";
	public static final String XML_NODE_KILL_PROCESS = "kill_process";
	public static final String XML_NODE_VALIDATE_EVERYTIME = "validate_every_time";
	public static final String XML_NODE_VALIDATE_COUNT = "validate_count";
	public static final String XML_NODE_SELF_PROBLEM = "self_problem";
	public static final String XML_NODE_SELF_ANSWER = "self_answer";
	public static final String XML_NODE_INIT_DB_APP = "init_db_app";
	public static final String XML_NODE_BOOTOP = "boot_op";
	
	
	/**
	 * The four activity indices are 0 for index, 1 for type, 2 for rank and 3 for local manager.
	 * They are distinct and cover 0 to 3.
	 */
	public static final String LOCAL_MANAGER_ACTIVITY = "loca_manager_activity";
	public static final int LOCAL_MANAGER_ACTIVITY_INDEX = 3;
	
	
	public static final String INDEX_ACTIVITY = "index_activity";
	public static final int INDEX_ACTIVITY_INDEX = 0;
	
	public static final String TYPE_ACTIVITY = "type_activity";
	public static final int TYPE_ACTIVITY_INDEX = 1;
		
	public static final String TYPE = "type";
	/**
	 * The key text here is "jlength", while joke_table's column is spelled "jlemgth"; the two are
	 * not interchangeable.
	 */
	public static final String LENGTH = "jlength";
	public static final String STATUS = "jstatus";
	
	public static final String GET_type = "get_type";
	public static final int GET_type_NORMAL = 0;
	public static final int GET_type_NEXT = 1;
	public static final int GET_type_PRE = 2;
	public static final String CONTENT_TYPE = "content_type";
	public static final int CONTENT_TYPE_TEXT = 0;
	public static final int CONTENT_TYPE_HTML = 1;
	
//	1、类型0笑话 1语录 2经典语句 3脑筋急转弯
	public static final int TYPE_JOKE = 0;
	public static final int TYPE_YULU = 1;
	public static final int TYPE_JINGYU = 2;
	public static final int TYPE_JIZHUANWAN = 3;
	/**
	 * The array is indexed by the TYPE_ codes above: TYPE_VALUE[TYPE_JIZHUANWAN] is element 3, the
	 * last of four labels. A new type needs its label at the matching position.
	 */
	public static final String[] TYPE_VALUE = {"笑话","职场语录","人生警语","脑筋急转弯"};
	
//	2、长度0：短段文章；1：中段文章；2：长段文章
	public static final int LENGTH_DUAN = 0;
	public static final int LENGTH_ZHONG = 1;
	public static final int LENGTH_CHANG = 2;
	/**
	 * LENGTH_VALUE[LENGTH_ZHONG] is element 1 of three labels, matching codes 0 to 2.
	 */
	public static final String[] LENGTH_VALUE = {"短篇","中篇","长篇"};
//	3、状态0：正常未读；1：已读；2：收藏
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_READED = 1;
	public static final int STATUS_COLLECTION = 2;
	
	/**
	 * Status codes 0 to 2 index this array, so STATUS_VALUE[STATUS_COLLECTION] is the third label.
	 */
	public static final String[] STATUS_VALUE = {"未读","已读","收藏"};
	public static final String RANK_ACTIVITY = "rank_activity";
	public static final int RANK_ACTIVITY_INDEX = 2;
	
	public static final String VALIDATE_APP_NAME = "app_name";
	public static final String VALIDATE_PACKAGE_NAME ="package_name";
	
	public static final int ICON_WIDTH = 60;
	public static final int ICON_HEIGHT = 60;
	
	public static final String ALLOW_ENCRY_RECURSION_FOLDER = "allow_encry_recursion_folder";
	public static final String ALLOW_ENCRY_FOLDER = "allow_encry_folder";
	
	/**
	 * Preference key read by FileEncryptionService.
	 */
	public static final String AUTO_DELETE_ORIGINAL_FILE = "auto_delete_original_file";
	/**
	 * Preference key read by FileDecryptionService.
	 */
	public static final String AUTO_DELETE_ORIGINAL_ENCRYFILE =  "auto_delete_original_encryfile";
	public static final double SCALE = 0.98;
	
	/**
	 * Nothing here saves these settings, so every process start resets them to the defaults below:
	 * no process kill, validate every time, a count of 5, exit off and boot on. All code in the
	 * process shares one copy through these static fields.
	 */
	public static class system{
		private static boolean isKill_Process  = false;
		private static boolean isValidateEveryTime  = true;
		private static int validateCount = 5;
		private static boolean isExit_op = false;
		private static boolean isBoot_op  = true;
		public static boolean isBoot_op() {
			return isBoot_op;
		}
		public static void setBoot_op(boolean isBoot_op) {
			system.isBoot_op = isBoot_op;
		}
		public static boolean isExit_op() {
			return isExit_op;
		}
		public static void setExit_op(boolean isExit_op) {
			system.isExit_op = isExit_op;
		}
		public static int getValidateCount() {
			return validateCount;
		}
		/**
		 * The setter accepts any int, including zero or negative values.
		 */
		public static void setValidateCount(int validateCount) {
			system.validateCount = validateCount;
		}
		public static boolean isValidateEveryTime() {
			return isValidateEveryTime;
		}
		public static void setValidateEveryTime(boolean isValidateEveryTime) {
			system.isValidateEveryTime = isValidateEveryTime;
		}
		public static boolean isKill_Process() {
			return isKill_Process;
		}
		public static void setKill_Process(boolean isKill_Process) {
			system.isKill_Process = isKill_Process;
		}
	}
	
	
	
	

}
