/*
 * Holds the shared constants for a byte-level device protocol and its configuration data. These
 * cover string keys, frame field lengths, command and attribute ID bytes, load type codes, CT type
 * codes, and sets of installer ID and coupon code strings. MAX_CMD_PAYLOAD is computed from other
 * length constants when the class loads. Of all the types here, only the CmdType enum has
 * behaviour: it groups attribute IDs per request kind, and a caller picks the ID for a given
 * channel by its index.
 */
package com.drameto.embermeter.installer.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The class has only static members. Its primitive and String fields are compile-time constants
 * that javac copies into every class that uses them, so after changing one, recompile all of its
 * users. The sets and arrays are built once, when the class is first loaded.
 */
public class Constants {
	/**
	 * The String keys from here down to DATA_TYPE all have distinct values, so any two of them can
	 * share one key space without clashing.
	 */
	public static final String TEST_EXISTING_EM_CONFIG_UPDATE = "test_existing_embermeter_config_update";
	public static final String TEST_EXISTING_EM_MEASUREMENT_DATA = "test_existing_embermeter_measurement_data";
	public static final String EM_CONFIG_UPDATE = "embermeter_config_update";
	public static final String EM_CONFIG_WRITE = "embermeter_config_write";
	public static final String EM_CONFIG_WRITE_RESPONSE = "embermeter_config_write_responce";
	public static final String EM_MEASUREMENT_DATA = "embermeter_measurement_data";
	public static final String EM_INFO = "embermeter_info";
	public static final String EM_CONFIG_INFO = "embermeter_config_info";
	public static final String EM_CONFIG_INFO_OLD_FW = "embermeter_config_info_old_fw";
	public static final String EM_IS_CONNECTED = "embermeter_is_updated";
	public static final String EM_MAC_ADDR = "embermeter_mac_addr";
	public static final String CONFIG_DATA = "config_data";
	public static final String CONFIG_DATA_PARCELABLE = "config_data_parcelable";
	public static final String BACK_BUTTON = "back_button_pressed";
	/**
	 * This is an int, unlike the String keys around it, and its value of -1 lies outside the range
	 * of non-negative numbers.
	 */
	public static final int CONFIGURATION_VALID_MSG_ID = -1;
	public static final String COUPON_CODE = "coupon_code";
	public static final String CT_TYPE = "ct_type";
	public static final String DIN_TYPE = "din_type";
	public static final String LOAD_TYPE = "load_type";
	public static final String NAME = "name";
	public static final String MEASU_TYPE = "measurement_type";
	public static final String CONFIG_DIN_ID = "config_din_id";
	public static final String CONFIG_LOAD_TYPE_USED = "config_load_type_used";
	public static final String CONFIG_COUPON_CODE = "config_coupon_code";
	public static final String CHANNEL_INDEX = "channel_index";
	public static final String CONTROLLED_LOAD_DEVICES = "controlled_load_devices";
	public static final String EXTRA_DATA = "extra_data";
	public static final String EXTRA_DATA_STR = "extra_data_string";
	public static final String SUBMETER = "Submeter";
	public static final String DATA_TYPE = "data_type";

	/**
	 * 0x06 fits in a signed byte without a cast, unlike the 0x80 to 0xFF values further down,
	 * which need (byte).
	 */
	public static final byte ACK_RESPONSE = 0x06;

	/** Protocol */
	// Init message
	public static final byte INIT_CMD = 0x01;
	/**
	 * 0xA5 is above 127, so the cast is required and the stored value is -91. Compare it with
	 * other bytes, or mask an int with 0xFF before comparing it with 165.
	 */
	public static final byte INIT_CMD_PAYLOAD = (byte) 0xA5;
	/**
	 * The array holds three bytes: a leading 3 that equals the array's own length, then INIT_CMD,
	 * then its payload. Final fixes only the reference, so a write into this array changes it for
	 * every later user.
	 */
	public static final byte INIT_CMD_T[] = { 3, INIT_CMD,
			INIT_CMD_PAYLOAD };
	/**
	 * Holds 3, the same number as the length of INIT_CMD_T, but it is declared on its own and is
	 * not linked to that array.
	 */
	public static final int KEEP_ALIVE_CMD_LEN = 3;

	// Cluster ID
	public static final byte CLUSTER_ID_1 = (byte) 0xFD;
	/**
	 * 0x00 here and 0x01 in CLUSTER_ID_NEW_2 are two second-byte values that differ only in the
	 * low bit. CLUSTER_ID_1 above needs its cast because 0xFD stored in a byte becomes -3.
	 */
	public static final byte CLUSTER_ID_2 = (byte) 0x00;
	public static final byte CLUSTER_ID_NEW_2 = (byte) 0x01;
	public static final int CLUSTER_ID_LEN = 2; // # of bytes
	// Field length
	public static final int MAX_REQUEST_LEN = 123;
	/**
	 * Works out to 123 + 2 = 125, two bytes longer than MAX_REQUEST_LEN.
	 */
	public static final int MAX_RESPONSE_LEN = 123 + 2; // incl. cmd byte and crc
	public static final int RESPONSE_MAC_LEN = 8; // incl. CTS1, mac addr. 
	public static final int PAYLOAD_BYTE_LEN = 1; // payload length byte itself
	public static final int LENGTH_BYTES_LEN = 1; // length field length
	public static final int CRC_LEN = 2;
	public static final int CMD_BYTE_LEN = 1;
	/**
	 * Worked out at class load as 123 - 1 - 1 - 2 = 119, the room left in a maximal request once
	 * the payload length byte, command byte and CRC are taken out. LENGTH_BYTES_LEN is not part of
	 * this sum, and changing any of the four terms shifts the result.
	 */
	public static final int MAX_CMD_PAYLOAD = MAX_REQUEST_LEN - PAYLOAD_BYTE_LEN - CMD_BYTE_LEN
			- CRC_LEN;

	/** Command types */
	// Get attribute
	public static final byte GET_ATT_CMD = 0x20;
	/**
	 * GET_ATT_CMD_LEN, GET_MEASU_CMD_LEN and SET_ATT_RESPONSE_LEN are typed as byte rather than
	 * int, so they can go straight into a byte array without a cast.
	 */
	public static final byte GET_ATT_CMD_LEN = 0x06;
	// Get measurement
	public static final byte GET_MEASU_CMD = 0x10;
	public static final byte GET_MEASU_CMD_LEN = 0x4;
	// Set attribute
	public static final byte SET_ATT_CMD = 0x21;
	public static final byte SET_ATT_RESPONSE_LEN = 0x7;
	
	// Measurement type
	public static final byte MEASU_CURRENT_TYPE = 0x01;
	/**
	 * Each measurement type code takes one byte, per MEASU_TYPE_LEN.
	 */
	public static final byte MEASU_POWER_TYPE = 0x02;

	public static final int MEASU_TYPE_LEN = 1;
	public static final int CHANNEL_BYTE_LEN = 1;

	/**
	 * Package-private, unlike the other constants, so only classes in the util package can read
	 * it.
	 */
	static final long CMD_MAX_RESPONSE_TIME = 2000;

	// Attributes
	public static final int ATT_ID_LEN = 2; // unit in bytes

	/** 1st attribute set */
	public static final byte ATT_CH1_TYPE_1 = (byte) 0x00;

	/** 2nd attribute set */
	public static final byte ATT_CH1_TYPE_2 = (byte) 0x20;
	/**
	 * Type attribute IDs for channels 1 to 5 run on from 0x20, so channel n uses 0x20 + n - 1. For
	 * example, channel 3 uses 0x22.
	 */
	public static final byte ATT_CH2_TYPE_2 = (byte) 0x21;
	public static final byte ATT_CH3_TYPE_2 = (byte) 0x22;
	public static final byte ATT_CH4_TYPE_2 = (byte) 0x23;
	public static final byte ATT_CH5_TYPE_2 = (byte) 0x24;

	/**
	 * Name IDs follow the same pattern from 0x30, so channel 5 uses 0x34.
	 */
	public static final byte ATT_CH1_NAME_2 = (byte) 0x30;
	public static final byte ATT_CH2_NAME_2 = (byte) 0x31;
	public static final byte ATT_CH3_NAME_2 = (byte) 0x32;
	public static final byte ATT_CH4_NAME_2 = (byte) 0x33;
	public static final byte ATT_CH5_NAME_2 = (byte) 0x34;

	/**
	 * Channels 1 to 4 each get four IDs from separate ranges: SUMMED from 0x10, COMPO from 0x40,
	 * CT from 0x01 and TARIFF from 0x50. Each is offset by the channel number minus one.
	 */
	public static final byte ATT_CH1_SUMMED_2 = (byte) 0x10;
	public static final byte ATT_CH1_COMPO_2 = (byte) 0x40;
	public static final byte ATT_CH1_CT_2 = (byte) 0x01;
	public static final byte ATT_CH1_TARIFF_2 = (byte) 0x50;

	public static final byte ATT_CH2_SUMMED_2 = (byte) 0x11;
	public static final byte ATT_CH2_COMPO_2 = (byte) 0x41;
	public static final byte ATT_CH2_CT_2 = (byte) 0x02;
	public static final byte ATT_CH2_TARIFF_2 = (byte) 0x51;

	public static final byte ATT_CH3_SUMMED_2 = (byte) 0x12;
	public static final byte ATT_CH3_COMPO_2 = (byte) 0x42;
	public static final byte ATT_CH3_CT_2 = (byte) 0x03;
	public static final byte ATT_CH3_TARIFF_2 = (byte) 0x52;

	public static final byte ATT_CH4_SUMMED_2 = (byte) 0x13;
	/**
	 * These lines are declared in a different order from the other channels, but the values keep
	 * the pattern: CT is 0x04 and COMPO is 0x43 for channel 4.
	 */
	public static final byte ATT_CH4_CT_2 = (byte) 0x04;
	public static final byte ATT_CH4_COMPO_2 = (byte) 0x43;
	public static final byte ATT_CH4_TARIFF_2 = (byte) 0x53;

	/**
	 * Channel 5 has a tariff ID, 0x54, but no SUMMED, COMPO or CT ID in this set.
	 */
	public static final byte ATT_CH5_TARIFF_2 = (byte) 0x54;

	// Other attributes in 2nd attribute set
	public static final byte ATT_DIN_ID_2 = (byte) 0x03;
	/**
	 * These IDs reuse values from the per-channel ranges. 0x02 is also ATT_CH2_CT_2, 0x03 is
	 * ATT_CH3_CT_2, 0x01 is ATT_CH1_CT_2, and 0x00 is ATT_CH1_TYPE_1. A byte alone therefore does
	 * not identify an attribute, so keep the CmdType it came from alongside it.
	 */
	public static final byte ATT_COUPON_CODE_2 = (byte) 0x02;
	public static final byte ATT_INSTALL_ID_2 = (byte) 0x00;
	public static final byte ATT_INSTALL_DATE_2 = (byte) 0x01;

	/**
	 * These private value lengths are not referenced by the public RESPONSE_ATT_CMD_* sizes below,
	 * which repeat the same figures as literals. A change to one is not picked up by the other.
	 */
	private static final int ATT_SUMMED_RESPONSE_LEN = 1;
	private static final int ATT_TARIFF_RESPONSE_LEN = 1;
	private static final int ATT_CT_TYPE_RESPONSE_LEN = 4;
	private static final int ATT_COMPO_RESPONSE_LEN = 4;
	private static final int ATT_CH_RESPONSE_LEN = 1;

	public static final int MIN_MULTI_PHASE = 2;
	public static final int MAX_MULTI_PHASE = 3;
	/**
	 * MAX_CHANNEL of 5 equals the number of entries in CmdType.TYPE and CmdType.NAME. COMPO,
	 * SUMMED, CT_TYPE and TARIFF hold four entries each.
	 */
	public static final int MAX_CHANNEL = 5;
	/**
	 * Each 5 is 4 plus a one-byte value: ATT_TARIFF_RESPONSE_LEN for the tariff size and
	 * ATT_SUMMED_RESPONSE_LEN for the summed size.
	 */
	public static final byte RESPONSE_ATT_CMD_TARIFF_LEN = 5;
	public static final byte RESPONSE_ATT_CMD_SUMMED_LEN = 5;

	/**
	 * Written as 4 plus a value length: 4 + 4 = 8 for CT type and COMPO, and 4 + 1 = 5 for a
	 * channel. The name size has only a minimum of 4, with no fixed value length added.
	 */
	public static final byte RESPONSE_ATT_CMD_CT_TYPE_LEN = 4 + 4;
	public static final byte RESPONSE_ATT_CMD_COMPO_LEN = 4 + 4;
	public static final byte RESPONSE_ATT_CMD_CH_LEN = 4 + 1;
	public static final byte RESPONSE_ATT_CMD_NAME_LEN_MIN = 4;

	// Loading type
	public static final byte LOAD_TYPE_UNDEFINED = (byte) 0x0; // Not defined
	/**
	 * Load type codes group by high nibble: 0x0_ for not defined, not connected and ignore; 0x1_
	 * for main feed; 0x2_ for solar; 0x3_ for controlled loads and batteries; 0x4_ for phases and
	 * named appliances; and 0xF0 for other.
	 */
	public static final byte LOAD_TYPE_NOT_CONNECTED = (byte) 0x1; // Not
																	// connected
	public static final byte LOAD_TYPE_IGNORE = (byte) 0x2; // Ignore, don't
															// show in
															// cumulative
	public static final byte LOAD_TYPE_MAIN_FEED = (byte) 0x10; // Main feed
	/**
	 * The two solar codes differ by one in the low nibble, as do the two controlled-load codes and
	 * the two battery codes.
	 */
	public static final byte LOAD_TYPE_SOLAR_1 = (byte) 0x20; // Photovoltaic
																// solar 1
	public static final byte LOAD_TYPE_SOLAR_2 = (byte) 0x21; // Photovoltaic
																// solar 2
	public static final byte LOAD_TYPE_PHASE = (byte) 0x40; // Multi-phase grid
															// phase
	public static final byte LOAD_TYPE_SOLAR_PHASE = (byte) 0x41; // Multi-phase
																	// solar
	public static final byte LOAD_TYPE_CONTROLLED_LOAD_1 = (byte) 0x30; // Controlled
																		// load
																		// 1
	public static final byte LOAD_TYPE_CONTROLLED_LOAD_2 = (byte) 0x31; // Controlled
																		// load
																		// 2
	public static final byte LOAD_TYPE_BATTERY_1 = (byte) 0x38; // Battery #1
	public static final byte LOAD_TYPE_BATTERY_2 = (byte) 0x39; // Battery #2
	/**
	 * Hot water at 0x42 follows straight on from the phase codes 0x40 and 0x41, and the run
	 * continues to 0x46 for the spa. A test over 0x40 to 0x4F therefore matches phases and these
	 * appliances alike.
	 */
	public static final byte LOAD_TYPE_ELE_HOT_WATER = (byte) 0x42; // Electric
																	// Hot Water
	public static final byte LOAD_TYPE_PRIMARY_AC = (byte) 0x43; // Primary Air
																	// Condition
	public static final byte LOAD_TYPE_SECONDARY_AC = (byte) 0x44; // Secondary
																	// Air
																	// Condition
	public static final byte LOAD_TYPE_POOL = (byte) 0x45; // Pool Pump
	public static final byte LOAD_TYPE_SPA = (byte) 0x46; // Spa Pump
	/**
	 * 0xF0 needs the cast and is stored as -16. Compare it as a byte, because the int 0xF0 (240)
	 * does not equal the stored value.
	 */
	public static final byte LOAD_TYPE_OTHER_LOAD = (byte) 0xF0; // Other load

	// Date format
	public static final String DATE_FORMAT_INTERNET_TIME = "yyyy-MM-dd'T'HH:mm:ssZ";



	/** Configuration */
	// Installer IDs
	public static final Set<String> INSTALLER_ID_LIST = new HashSet<String>(Arrays.asList(
			"QNM7WX", "AGW78E", "28H7YM", "BGGFN9", "S2FOAP", "KWOICT", "Y8G4GT", "JNX2KG",
			"PMH9AL", "4K2878", "NI5B80", "A1CG1Q", "RS0S51", "4QLC2D", "WF52AA", "UTMO9P",
			"LEFCP8", "H32IMF", "P9EI06", "YN5I0E", "N2CHDU", "8C346W", "3308DU", "5U8MG2",
			"62S9YL", "WINNCF", "R8C5GR", "4RR15R", "8DXXHS", "MZUWWN", "XCKPSA", "3QLY8P",
			"S69V61", "4O0U4X", "8MO0VK", "B4MES5", "Y1I286", "I2ULPZ", "BK6L9L", "LC8PKI",
			"MW6R24", "GQSSRF", "UJR2EB", "B1XZ51", "IHVF21", "KTFYJD", "66PTWU", "VCAFUE",
			"H0U85Z", "10RXOF", "JOVGW3", "V7E7QA", "9MBYCA", "BY7XTN", "5VX9MT", "OP0FKZ",
			"35J419", "4W3W7C", "8WYKBW", "DPZTD5", "HDQOJ5", "P9GAKA", "P8ZMMS", "64FMQC",
			"JRB6GU", "QCTT91", "1ZF1JK", "V4R72S", "BLF7PG", "15WSP5", "8MG7KO", "V66FGF",
			"1X6SC5", "9HJVAM", "G734FK", "2WMKSR", "YWBGFG", "YZCF7V", "QC4S4Y", "NBJL4Y",
			"TXCO8P", "KPJMUH", "553KRU", "F5QZQ7", "DKRGZ4", "R1RTUF", "I94X7K", "0A4MSA",
			"OX1WFF", "NAPG5R", "2LPNZB", "73FGDS", "9S1RCN", "PEHLKL", "Q1U7C5", "R3MAXV",
			"0WLYQS", "S6DE9W", "DTSCA5", "OO4B36", "Y302YG", "QUST38", "DIO0X5", "AQ3OSU",
			"0JDV62", "HR1QZD", "1MSIDT", "LQ2IL3", "GV073Y", "LK38FP", "IWYZNS", "L9T4QS",
			"XZ53DO", "NAEKPZ", "WU5J1O", "XBPZMA", "EF5BCH", "JP2FQ0", "CR6RHZ", "EATM1Q",
			"XS6HJF", "8OEQ3S", "VSBEZY", "947258", "7AYTQP", "DZOM7Y", "GUPTOT", "FDX72K",
			"CHIPNC", "FV3IMX", "1717C9", "BFNJS0", "RB0VAY", "RF51S2", "64DYLT", "1OVIZ1",
			"9MZTUK", "83DHS5", "MYLFXG", "1ZUDEB", "9F4UA9", "L8HPFJ", "BGLUX7", "3YIQ7E",
			"M8LQNP", "LQBTZW", "QBU2J4", "FWL9G9", "OX7D0K", "H5EGF6", "CDAT0K", "GK921O",
			"3DFH7P", "9AQATJ", "69XA27", "5W2S5H", "LUD170", "UTJW3L", "245J7V", "21MBLM",
			"R0LZ15", "R1ZA3O", "Q2COJI", "EPV9XI", "I5VYLQ", "VZADT7", "IIZ3U1", "1GLK6H",
			"F3FVXP", "LYJ2D8", "87IT9P", "CBGYMU", "SIFJ2B", "JGNLAE", "KOYCCI", "X5QOTQ",
			"6HM571", "FZCUGU", "4UBL2D", "1QS8KD", "DWW6U4", "4D6XZN", "6KMW8Q", "6EUYY3",
			"R9V4CP", "XMCB87", "S5L4J5", "GW9RAA", "FRTCVN", "CV1Z7I", "9JCGV6", "K6N8MI",
			"QV7EZH", "TD5UOK", "QQQMJI", "WY7ERE", "SCS2IK", "Y4TFTL", "DZNW10", "9NPYIN",
			"7Z0DHV", "5R3CVY", "9FU54T", "O8XWN4", "CWLFI7", "QICRNB", "BWP8J7", "M0KF5T",
			"5C8FZV", "IVAFGE", "D1TLHA", "GNNMI7", "DO0FV2", "7HSHVH", "EMZP53", "RTQNGE",
			"EN7ZU4", "J13GD1", "PBLLBP", "9GD4G0", "LX61N9", "BQALWS", "EEKUKS", "U54FP9",
			"RJPCAA", "1S4FDQ", "KR5KGO", "N5VFBK", "7PUMBS", "6MHEOB", "0JXA0D", "IOWEWR",
			"GZ7S8J", "I59T3S", "BRD20F", "U4ZCG9", "XUHKRT", "19B306", "3C3KKO", "YBCB2G",
			"W2TLIC", "J2362Z", "9TD6G7", "CYXF2K", "VLWY6I", "90PAWC", "6H4LVH", "POR23K",
			"OZXA7S", "YJIK1S", "N7X4WE", "UPDY0C", "GPMIIL", "ZV7ZTO", "NFAN2I", "BUVFLP",
			"GSMHFF", "BWA967", "KCVDB9", "TLYQNQ", "T8GIT3", "27DLGW", "48RFEL", "3RVS5O",
			"876N2Q", "49XFNV", "H9QQ8X", "ICA1QQ", "3C06NZ", "6G5HD2", "LL3L83", "YR5PIR",
			"69PL34", "6QVCW9", "I887YR", "LBUC67", "TN5XMX", "HR002R", "I4K9XQ", "UNFDT9",
			"POBZWN", "0G4DCX", "CDT8FP", "NLBC9A", "DQWOST", "NJYZF6", "ABF5MI", "E23VLU",
			"05GYL1", "8XFLW9", "8S1OE9", "A5JMAT", "NGBZJA", "RMOP7V", "I2BOD5", "6V6WLD",
			"0ZYUDL", "MQL0CN", "4XWVLP", "X70EUW", "SIE5VK", "3A2LKX", "K737PF", "6V9AHM",
			"V2LAK7", "WPZTTZ", "LMOGEL", "9RFEIK", "BGL6N0", "F1U1PF", "1QQPH8", "3QEB23",
			"027HTT", "9H4VGY", "FHAQZK", "XSB0P6", "B6LFQT", "P51FTM", "10YU26", "6VLYUA",
			"I55OZP", "X9TEY5", "DQFZNK", "3P4LSF", "JQVCSK", "NSMWPP", "EKKDPM", "8LU5S5",
			"R3CO6N", "6RC2BX", "FLH4G0", "VKI0BI", "A98QYJ", "29FSNR", "7TJ8JO", "QLEYWH",
			"9ZJDFT", "VI5E6K", "B7GS6R", "HWV21T", "VBVRND", "JDMSXI", "3440MH", "XCQY6D",
			"VYMUZE", "GE0PS4", "JDTW01", "0XZJIS", "8BQIT8", "SMB4IF", "JOJSXV", "74SVPY",
			"KHSZ4M", "INQIE2", "WVNQRZ", "BUZFNT", "38DGVZ", "UBFWAY", "4USWPQ", "XUVQOI",
			"D5OAFP", "N3X2M2", "TAEK37", "P3PWRK", "KTIMC6", "3XJQJ0", "HRIIUA", "1QKOMV",
			"KSEX14", "9L1BAT", "BFC7TL", "PSF07Y", "K7XUKK", "AZSZ4K", "LZ6ANF", "P64HM0",
			"YOA1GQ", "FZA5ST", "TQLAHT", "K0ZANH", "KP0PH0", "L6A9TQ", "VF5D3I", "B4K2KQ",
			"23VYXJ", "4S4BC1", "KS2Z6P", "NF86SV", "Z33ZG4", "FL5AE6", "O8ANPV", "C71B0S",
			"80Q4HI", "DDEZV9", "GDZPU5", "ZMEDX3", "YMKESI", "TWU5BB", "WSLM76", "PSUV1Q",
			"24XFIG", "URU30G", "MWGT76", "6AWWH5", "DE4B81", "MIGNXQ", "OEDY40", "LPWLWA",
			"DPE3KZ", "14MHVY", "LS7E9U", "9EBAPT", "8VPDJL", "NS0MMK", "SKEF5I", "0ZFYFW",
			"41FRX2", "WOP7WS", "SK8JMC", "9X3GFS", "IVM830", "R0B9U5", "9Y0TXL", "PWNKZ2",
			"CN2Z2L", "XY8CKV", "5H5A61", "IAU3T7", "BCLR5T", "PFVJ46", "CVMLPJ", "R8ITNC",
			"F8H39A", "6NFOWF", "ATNWXM", "CB6VLU", "UJNV1K", "TIZ7Y0", "7KNVJL", "KWNAID",
			"AFXBCJ", "I8S0ES", "P30OZK", "ODBSFO", "XZG8MF", "8T6FYC", "KGFXQ3", "CEBQ89",
			"3FUMTL", "RXWX34", "O2631J", "POCS1H", "UNJ37S", "SOFG0A", "VTCJJY", "456X0Y",
			"Z07S1O", "JQ6NRY", "LSXERJ", "KVOL6R", "H7HLZE", "Y1XNB0", "ZZX8BI", "SOVSIT",
			"4BZRE5", "1ECTEY", "8666VQ", "Z299FM", "FYW02P", "1GUV1L", "CZJ37N", "FSTZHA",
			"61VYT1", "R9EK03", "QO9U8H", "OL1CDL", "V55XYK", "FPNF6E", "IC9QF0", "J5NIKZ",
			"2SFZZ5", "QJV1X5", "4RBLK6", "4WFUBN", "VHNGG8", "JRGKK8", "UQFFW1", "LUWCK7",
			"TBZL72", "7DVQFG", "TRN2VU", "CY9LLY", "RO7FNB", "5AHA7R", "J4180A", "FC8W7W",
			"J8W96Z", "NX82FH", "GEUWJ4", "UYFQUY" ));
	
	/* Default coupon code */
	public static final Set<String> DEFAULT_COUPON_CODES = new HashSet<String>(
			Arrays.asList("IND"));

	// CT type
	public static final int CT_TYPE_25A_CLAMP = 0x12CD;
	/**
	 * Every CT code is larger than 0xFF, so each one takes at least two bytes to carry.
	 */
	public static final int CT_TYPE_100A_FEED = 0x3E9A;
	public static final int CT_TYPE_120A_CLAMP = 0x4B1F;
	public static final int CT_TYPE_50A_FEED = 0x1F4D;


	/**
	 * The order here is 100A feed, 120A clamp, 50A feed, 25A clamp, not the declaration order, and
	 * any index into this array follows this listing. The values 0x3E9A, 0x4B1F, 0x1F4D and 0x12CD
	 * are unsorted, so a lookup by code has to scan the array rather than use a binary search.
	 */
	public static final int[] CT_TYPE_ARRAY = { CT_TYPE_100A_FEED, CT_TYPE_120A_CLAMP,
			CT_TYPE_50A_FEED, CT_TYPE_25A_CLAMP };

	/**
	 * Each constant carries the ID bytes for one kind of request. Where several IDs are listed,
	 * position i belongs to channel i + 1: TYPE.getData()[2] is 0x22 for channel 3. Index 4 exists
	 * only in TYPE and NAME; COMPO, SUMMED, CT_TYPE, MEAUS and TARIFF throw
	 * ArrayIndexOutOfBoundsException there. ADDR and MEAUS use literal bytes rather than named
	 * ATT_ constants.
	 */
	public static enum CmdType {
		ADDR(new byte[] { (byte) 0x01 }), COUPON(new byte[] { ATT_COUPON_CODE_2 }), TYPE(
				new byte[] { ATT_CH1_TYPE_2, ATT_CH2_TYPE_2, ATT_CH3_TYPE_2, ATT_CH4_TYPE_2,
						ATT_CH5_TYPE_2 }), NAME(new byte[] { ATT_CH1_NAME_2, ATT_CH2_NAME_2,
				ATT_CH3_NAME_2, ATT_CH4_NAME_2, ATT_CH5_NAME_2 }), COMPO(new byte[] {
				ATT_CH1_COMPO_2, ATT_CH2_COMPO_2, ATT_CH3_COMPO_2, ATT_CH4_COMPO_2 }), SUMMED(
				new byte[] { ATT_CH1_SUMMED_2, ATT_CH2_SUMMED_2, ATT_CH3_SUMMED_2,
						ATT_CH4_SUMMED_2 }), CT_TYPE(new byte[] { ATT_CH1_CT_2, ATT_CH2_CT_2,
				ATT_CH3_CT_2, ATT_CH4_CT_2 }), MEAUS(
				new byte[] { 0x01, 0x02, 0x03, 0x04 }), DIN_ID(
				new byte[] { ATT_DIN_ID_2 }), INSTALL_ID(
				new byte[] { ATT_INSTALL_ID_2 }), INSTALL_DATE(
				new byte[] { ATT_INSTALL_DATE_2 }), TARIFF(
				new byte[] { ATT_CH1_TARIFF_2, ATT_CH2_TARIFF_2, ATT_CH3_TARIFF_2,
						ATT_CH4_TARIFF_2 });		

		/**
		 * Stores the given array itself. Each constant passes its own array literal, so no two
		 * constants share one array.
		 */
		private CmdType(byte[] data) {
			this.data = data;
		}

		/**
		 * Not final, but in this enum only the constructor assigns it.
		 */
		private byte[] data;

		/**
		 * Package-private. Returns the stored array rather than a copy, so a write into the result
		 * changes the IDs that every later caller of that constant sees.
		 */
		byte[] getData() {
			return data;
		}
	}
}
