/*
 * Holds fixed tables of integer ids as public static int arrays, plus int constants that name
 * positions inside some of those arrays. A constant named styleableSetNIndexK always holds K, and
 * every one declared here is below the length of styleableSetN, so reading styleableSetN at that
 * constant stays in bounds. The ids in each array run in ascending order. The same id often sits
 * at different positions in different arrays, so an index constant only fits the array in its own
 * name. Nothing here is a method; the only state is the shared arrays, created once when the class
 * is first initialized.
 */
package app.res.styleable;

/**
 * Attribute id arrays for styled attribute lookups, followed by the indexes into those arrays.
 */
public final class StyleableIds {
	/**
	 * Twenty-nine ids, positions 0 to 28, with no index constant below naming any of them. Several
	 * of its values, such as 2130968846 through 2130968851, also appear in styleableSet127 but at
	 * other positions. Only the array reference is final, so any caller that writes an element
	 * changes it for every other user of this field.
	 */
	public static final int[] styleableSet1 = new int[] {
		2130968640, 2130968647, 2130968648, 2130968846, 2130968847,
		2130968848, 2130968849, 2130968850, 2130968851, 2130968892,
		2130968909, 2130968910, 2130968941, 2130969045, 2130969052,
		2130969058, 2130969059, 2130969063, 2130969082, 2130969103,
		2130969225, 2130969327, 2130969376, 2130969383, 2130969384,
		2130969485, 2130969489, 2130969616, 2130969629
	};
	/**
	 * One id at position 0. The same value also opens styleableSet40, styleableSet65 and
	 * styleableSet96, so position 0 reads it in each of those arrays.
	 */
	public static final int[] styleableSet2 = new int[] {
		16842931
	};
	/**
	 * One id, also present in styleableSet25 at position 0, styleableSet125 at position 3 and
	 * styleableSet128 at position 4, which shows why positions cannot be shared between arrays.
	 */
	public static final int[] styleableSet3 = new int[] {
		16843071
	};
	/**
	 * Length zero, so a loop over it runs no times and any indexed read throws
	 * ArrayIndexOutOfBoundsException. No index constant below refers to it.
	 */
	public static final int[] styleableSet4 = new int[] {
	};
	/**
	 * Six ids, five of which also occur in styleableSet1; for example 2130969045 is position 3
	 * here but position 13 in styleableSet1.
	 */
	public static final int[] styleableSet5 = new int[] {
		2130968640, 2130968647, 2130968783, 2130969045, 2130969489,
		2130969629
	};
	public static final int[] styleableSet6 = new int[] {
		2130968963, 2130969088
	};
	/**
	 * Eight ids in ascending order, the first far smaller than the seven after it.
	 */
	public static final int[] styleableSet7 = new int[] {
		16842994, 2130968701, 2130968702, 2130969214, 2130969215,
		2130969323, 2130969438, 2130969442
	};
	/**
	 * Holds the same six values in the same order as styleableSet116, but the two are separate
	 * array objects: == between them is false, Arrays.equals is true, and writing an element of
	 * one leaves the other unchanged.
	 */
	public static final int[] styleableSet8 = new int[] {
		16843036, 16843156, 16843157, 16843158, 16843532, 16843533
	};
	/**
	 * Two ids; the second, 16843161, is also position 0 of styleableSet10 and the only entry of
	 * styleableSet117.
	 */
	public static final int[] styleableSet9 = new int[] {
		16842960, 16843161
	};
	public static final int[] styleableSet10 = new int[] {
		16843161, 16843849, 16843850, 16843851
	};
	/**
	 * Eight ids; position 3 holds 2130968941, the single entry of styleableSet43.
	 */
	public static final int[] styleableSet11 = new int[] {
		16842964, 16843919, 16844096, 2130968941, 2130968964, 2130969204, 2130969205, 2130969475
	};
	public static final int[] styleableSet12 = new int[] {
		2130969469, 2130969470, 2130969472, 2130969473
	};
	/**
	 * Three consecutive ids, 2130969200 to 2130969202, and each position has a constant below
	 * (styleableSet13Index0 to Index2).
	 */
	public static final int[] styleableSet13 = new int[] {
		2130969200, 2130969201, 2130969202
	};
	public static final int[] styleableSet14 = new int[] {
		16843033, 2130969460, 2130969614, 2130969615
	};
	public static final int[] styleableSet15 = new int[] {
		16843074, 2130969610, 2130969611, 2130969612
	};
	public static final int[] styleableSet16 = new int[] {
		16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
	};
	/**
	 * Twenty-two ids. Its positions 16, 17, 20 and 21 hold the same ids as styleableSet123
	 * positions 12 to 15; 2130969024 is position 16 here but position 12 there, so
	 * styleableSet123Index12 must not be used to read this array.
	 */
	public static final int[] styleableSet17 = new int[] {
		16842804, 2130968634, 2130968635, 2130968636, 2130968637, 2130968638, 2130968922, 2130968923, 2130968924, 2130968925, 2130968927, 2130968928, 2130968929, 2130968930, 2130968945, 2130968993, 2130969024, 2130969033, 2130969129, 2130969207, 2130969531, 2130969586
	};
	/**
	 * A long ascending run with no index constants naming its positions; entries are reached only
	 * by a caller's own index or by iteration.
	 */
	public static final int[] styleableSet18 = new int[] {
		16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968614, 2130968615, 2130968616, 2130968617, 2130968618, 2130968633, 2130968676, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968704, 2130968705, 2130968731, 2130968741, 2130968796, 2130968797, 2130968798, 2130968800, 2130968801, 2130968802, 2130968803, 2130968820, 2130968822, 2130968833, 2130968861, 2130968906, 2130968907, 2130968908, 2130968912, 2130968917, 2130968934, 2130968935, 2130968938, 2130968939, 2130968940, 2130969058, 2130969076, 2130969210, 2130969211, 2130969212, 2130969213, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969353, 2130969354, 2130969355, 2130969375, 2130969377, 2130969391, 2130969393, 2130969394, 2130969395, 2130969418, 2130969419, 2130969420, 2130969421, 2130969452, 2130969453, 2130969497, 2130969554, 2130969556, 2130969557, 2130969558, 2130969560, 2130969561, 2130969562, 2130969563, 2130969574, 2130969575, 2130969631, 2130969632, 2130969634, 2130969635, 2130969667, 2130969681, 2130969682, 2130969683, 2130969684, 2130969685, 2130969686, 2130969687, 2130969688, 2130969689, 2130969690
	};
	public static final int[] styleableSet19 = new int[] {
		2130968641, 2130968651, 2130968652, 2130968654, 2130968655, 2130968656, 2130969060, 2130969061, 2130969273, 2130969333, 2130969665, 2130969666
	};
	/**
	 * Nine ids. Constants name positions 1 to 8; for example styleableSet20Index4 reads 2130969431
	 * and styleableSet20Index8 reads the last id, 2130969648.
	 */
	public static final int[] styleableSet20 = new int[] {
		16843065, 2130969050, 2130969083, 2130969284, 2130969431, 2130969433, 2130969643, 2130969646, 2130969648
	};
	public static final int[] styleableSet21 = new int[] {
		2130968649, 2130968941, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130969053, 2130969326, 2130969346, 2130969348, 2130969349
	};
	/**
	 * Two ids; the first equals position 1 of styleableSet25.
	 */
	public static final int[] styleableSet22 = new int[] {
		16843072, 2130969097
	};
	/**
	 * Twenty-two ids. Positions 13 to 19 repeat styleableSet57 in the same order, and positions 20
	 * and 21 equal styleableSet79. So styleableSet23Index13 reads 2130969230, which is position 0
	 * in styleableSet57.
	 */
	public static final int[] styleableSet23 = new int[] {
		16843039, 16843040, 16843840, 2130968649, 2130968663, 2130968664, 2130968665, 2130968666, 2130968667, 2130968669, 2130968670, 2130968671, 2130969039, 2130969230, 2130969231, 2130969232, 2130969346, 2130969348, 2130969349, 2130969352, 2130969425, 2130969428
	};
	public static final int[] styleableSet24 = new int[] {
		2130968619
	};
	public static final int[] styleableSet25 = new int[] {
		16843071, 16843072, 2130968708, 2130968709, 2130968710, 2130968712, 2130968713, 2130968714, 2130968852, 2130968853, 2130968855, 2130968856, 2130968858
	};
	/**
	 * Forty-two ids, positions 0 to 41. For example styleableSet26Index20 reads 2130968752 and
	 * styleableSet26Index41 reads the last id, 2130969591.
	 */
	public static final int[] styleableSet26 = new int[] {
		16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968734, 2130968735, 2130968739, 2130968740, 2130968742, 2130968743, 2130968744, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968757, 2130968758, 2130968759, 2130968761, 2130968776, 2130968777, 2130968778, 2130968779, 2130968780, 2130968781, 2130968782, 2130968955, 2130969051, 2130969064, 2130969068, 2130969406, 2130969425, 2130969428, 2130969435, 2130969576, 2130969591
	};
	/**
	 * Seven ids. 2130969422 and 2130969444 sit at positions 4 and 6 here but at positions 1 and 2
	 * in styleableSet72.
	 */
	public static final int[] styleableSet27 = new int[] {
		2130968733, 2130968753, 2130968754, 2130968755, 2130969422, 2130969443, 2130969444
	};
	public static final int[] styleableSet28 = new int[] {
		2130969084, 2130969086, 2130969087
	};
	public static final int[] styleableSet29 = new int[] {
		2130968772, 2130968775
	};
	/**
	 * Three ids; position 1, 2130969261, is also the only entry of styleableSet102.
	 */
	public static final int[] styleableSet30 = new int[] {
		2130968773, 2130969261, 2130969423
	};
	/**
	 * Twenty-three ids with no index constants below.
	 */
	public static final int[] styleableSet31 = new int[] {
		2130968787, 2130968788, 2130968789, 2130968859, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 2130968980, 2130969035, 2130969276, 2130969413, 2130969415, 2130969476, 2130969616, 2130969618, 2130969619, 2130969626, 2130969630
	};
	public static final int[] styleableSet32 = new int[] {
		2130969138, 2130969139
	};
	public static final int[] styleableSet33 = new int[] {
		16843173, 16843551, 16844359, 2130968620, 2130969125
	};
	public static final int[] styleableSet34 = new int[] {
		16843015, 2130968699, 2130968706, 2130968707
	};
	/**
	 * A large table whose values mostly reappear in styleableSet36, styleableSet38 and
	 * styleableSet63, though the lists differ. For example 16843071 is position 11 here but
	 * position 16 in styleableSet36, so positions cannot be carried from one of these arrays to
	 * another.
	 */
	public static final int[] styleableSet35 = new int[] {
		16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968623, 2130968624, 2130968658, 2130968659, 2130968660, 2130968727, 2130968841, 2130968842, 2130968921, 2130969004, 2130969005, 2130969006, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969018, 2130969019, 2130969020, 2130969021, 2130969022, 2130969041, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969198, 2130969203, 2130969317, 2130969318, 2130969361, 2130969368, 2130969373, 2130969385, 2130969386, 2130969387, 2130969651, 2130969653, 2130969655, 2130969672
	};
	/**
	 * Starts with the same id as styleableSet35 but inserts 16842965 through 16842969 at positions
	 * 1 to 5, so every later shared id is shifted relative to that array.
	 */
	public static final int[] styleableSet36 = new int[] {
		16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968658, 2130968659, 2130968660, 2130968727, 2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968838, 2130968841, 2130968842, 2130969004, 2130969005, 2130969006, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969018, 2130969019, 2130969020, 2130969021, 2130969022, 2130969041, 2130969132, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969198, 2130969199, 2130969203
	};
	public static final int[] styleableSet37 = new int[] {
		2130968844, 2130969372
	};
	/**
	 * Matches styleableSet35 through position 12 and then inserts 16843189 and 16843190 at
	 * positions 13 and 14. From there on the two no longer line up; 16843551 is position 13 in
	 * styleableSet35 but 15 here.
	 */
	public static final int[] styleableSet38 = new int[] {
		16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968623, 2130968624, 2130968658, 2130968659, 2130968660, 2130968727, 2130968837, 2130968841, 2130968842, 2130968905, 2130968921, 2130969004, 2130969005, 2130969006, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969018, 2130969019, 2130969020, 2130969021, 2130969022, 2130969041, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969182, 2130969183, 2130969184, 2130969185, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969198, 2130969203, 2130969317, 2130969318, 2130969361, 2130969368, 2130969373, 2130969387, 2130969653, 2130969655
	};
	public static final int[] styleableSet39 = new int[] {
		2130969124, 2130969474
	};
	/**
	 * Seven ids; position 0 equals the single entry of styleableSet2.
	 */
	public static final int[] styleableSet40 = new int[] {
		16842931, 2130969135, 2130969136, 2130969137, 2130969186, 2130969196, 2130969197
	};
	public static final int[] styleableSet41 = new int[] {
		2130968631, 2130968886, 2130968887, 2130968888, 2130968889, 2130968890, 2130968891, 2130968893, 2130968894, 2130968895, 2130969282
	};
	public static final int[] styleableSet42 = new int[] {
		2130968629, 2130968630, 2130968657, 2130968795, 2130968926, 2130969038, 2130969451, 2130969598
	};
	/**
	 * Single id 2130968941, which also appears in styleableSet1, styleableSet11, styleableSet21,
	 * styleableSet71, styleableSet94 and styleableSet113, each time at its own position.
	 */
	public static final int[] styleableSet43 = new int[] {
		2130968941
	};
	public static final int[] styleableSet44 = new int[] {
		2130968786, 2130968941, 2130968974, 2130969051, 2130969435, 2130969439
	};
	/**
	 * Two ids. Position 0, 2130968661, is also the only entry of styleableSet47, so
	 * styleableSet45Index0 and styleableSet47Index0 read the same value.
	 */
	public static final int[] styleableSet45 = new int[] {
		2130968661, 2130968662
	};
	/**
	 * Seventeen ids in ascending order, starting with one far smaller than the other sixteen.
	 */
	public static final int[] styleableSet46 = new int[] {
		16842766, 2130968649, 2130968650, 2130968675, 2130968941, 2130968955, 2130968986, 2130968987, 2130969051, 2130969062, 2130969275, 2130969382, 2130969406, 2130969425, 2130969428, 2130969435, 2130969662
	};
	public static final int[] styleableSet47 = new int[] {
		2130968661
	};
	public static final int[] styleableSet48 = new int[] {
		2130969114, 2130969208
	};
	/**
	 * Seven consecutive ids, 2130969025 to 2130969031, so here position equals the id minus
	 * 2130969025.
	 */
	public static final int[] styleableSet49 = new int[] {
		2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031
	};
	public static final int[] styleableSet50 = new int[] {
		16844082, 16844083, 16844095, 16844143, 16844144, 2130969023, 2130969032, 2130969033, 2130969034, 2130969660
	};
	/**
	 * Three ids, each named by a constant below (styleableSet51Index0 to Index2).
	 */
	public static final int[] styleableSet51 = new int[] {
		16843017, 16843264, 2130969036
	};
	public static final int[] styleableSet52 = new int[] {
		16842755, 16842960, 16842961
	};
	/**
	 * The same as styleableSet52 without its middle id, so 16842961 is position 2 there but
	 * position 1 here.
	 */
	public static final int[] styleableSet53 = new int[] {
		16842755, 16842961
	};
	public static final int[] styleableSet54 = new int[] {
		16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
	};
	public static final int[] styleableSet55 = new int[] {
		16843173, 16844052
	};
	public static final int[] styleableSet56 = new int[] {
		2130968622, 2130968672, 2130968693, 2130968860, 2130968882, 2130969077, 2130969078, 2130969079, 2130969080, 2130969343, 2130969408, 2130969409, 2130969410, 2130969674
	};
	/**
	 * The same seven ids, in the same order, as positions 13 to 19 of styleableSet23.
	 */
	public static final int[] styleableSet57 = new int[] {
		2130969230, 2130969231, 2130969232, 2130969346, 2130969348, 2130969349, 2130969352
	};
	public static final int[] styleableSet58 = new int[] {
		16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968885, 2130969037, 2130969317, 2130969319, 2130969651, 2130969653, 2130969655
	};
	/**
	 * Shares its first sixteen ids with styleableSet61 and differs only in the last five, so
	 * 2130969676 is position 16 here but position 17 in styleableSet61.
	 */
	public static final int[] styleableSet59 = new int[] {
		16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968885, 2130969037, 2130969317, 2130969319, 2130969653, 2130969655, 2130969676, 2130969677, 2130969678, 2130969679, 2130969680
	};
	public static final int[] styleableSet60 = new int[] {
		2130968885, 2130968921, 2130969037, 2130969122, 2130969319, 2130969361, 2130969363, 2130969364, 2130969365, 2130969366, 2130969445, 2130969653
	};
	/**
	 * Ends with 2130969675 through 2130969679, while styleableSet59 ends with 2130969676 through
	 * 2130969680.
	 */
	public static final int[] styleableSet61 = new int[] {
		16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968885, 2130969037, 2130969317, 2130969319, 2130969653, 2130969655, 2130969675, 2130969676, 2130969677, 2130969678, 2130969679
	};
	public static final int[] styleableSet62 = new int[] {
		2130969037, 2130969319, 2130969320, 2130969321, 2130969335, 2130969337, 2130969338, 2130969657, 2130969658, 2130969659, 2130969669, 2130969670, 2130969671
	};
	/**
	 * A large table that overlaps styleableSet35 and styleableSet36 but starts with fewer small
	 * ids, so shared values sit at lower positions here.
	 */
	public static final int[] styleableSet63 = new int[] {
		16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968658, 2130968659, 2130968660, 2130968727, 2130968841, 2130968842, 2130969041, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969198, 2130969203, 2130969274, 2130969278, 2130969283, 2130969287
	};
	public static final int[] styleableSet64 = new int[] {
		16842927, 16842948, 16843046, 16843047, 16843048, 2130968910, 2130968915, 2130969279, 2130969434
	};
	public static final int[] styleableSet65 = new int[] {
		16842931, 16842996, 16842997, 16843137
	};
	public static final int[] styleableSet66 = new int[] {
		2130969081, 2130969085
	};
	public static final int[] styleableSet67 = new int[] {
		16843436, 16843437
	};
	/**
	 * Four consecutive ids, 2130968642 to 2130968645.
	 */
	public static final int[] styleableSet68 = new int[] {
		2130968642, 2130968643, 2130968644, 2130968645
	};
	/**
	 * Six consecutive ids, 2130969233 to 2130969238.
	 */
	public static final int[] styleableSet69 = new int[] {
		2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238
	};
	/**
	 * Three ids, each named by a constant below.
	 */
	public static final int[] styleableSet70 = new int[] {
		16843296, 2130969440, 2130969441
	};
	/**
	 * Twenty-one ids. For example styleableSet71Index12 reads 2130969066 and styleableSet71Index20
	 * reads the last id, 2130969478.
	 */
	public static final int[] styleableSet71 = new int[] {
		16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968649, 2130968650, 2130968868, 2130968941, 2130969063, 2130969065, 2130969066, 2130969067, 2130969069, 2130969070, 2130969406, 2130969425, 2130969428, 2130969477, 2130969478
	};
	public static final int[] styleableSet72 = new int[] {
		2130968732, 2130969422, 2130969444
	};
	/**
	 * Ten ids. For example styleableSet73Index6 reads 2130969392.
	 */
	public static final int[] styleableSet73 = new int[] {
		16843277, 2130968896, 2130968897, 2130968898, 2130968899, 2130969332, 2130969392, 2130969691, 2130969692, 2130969693
	};
	/**
	 * Ten ids; the constants cover positions 0 to 9, and styleableSet74Index9 reads the last id,
	 * 2130969120.
	 */
	public static final int[] styleableSet74 = new int[] {
		16843191, 16843192, 16843193, 16843194, 2130969095, 2130969107, 2130969108, 2130969115, 2130969116, 2130969120
	};
	public static final int[] styleableSet75 = new int[] {
		16843237, 2130968711, 2130968734, 2130968736, 2130968737, 2130968738, 2130968739, 2130969406, 2130969425, 2130969428, 2130969471, 2130969477, 2130969478
	};
	/**
	 * Three ids. 2130969663 is position 2 here, position 1 in styleableSet78 and position 0 in
	 * styleableSet120.
	 */
	public static final int[] styleableSet76 = new int[] {
		2130968706, 2130968726, 2130969663
	};
	public static final int[] styleableSet77 = new int[] {
		2130968911, 2130968913, 2130968914, 2130968916, 2130969130
	};
	public static final int[] styleableSet78 = new int[] {
		2130968706, 2130969663
	};
	/**
	 * Two ids that also end styleableSet23 at positions 20 and 21 and occur in many other arrays
	 * at varying positions.
	 */
	public static final int[] styleableSet79 = new int[] {
		2130969425, 2130969428
	};
	public static final int[] styleableSet80 = new int[] {
		16843958, 16844159, 2130969207
	};
	/**
	 * Differs from styleableSet80 only at position 0, so index constants 1 and 2 read the same
	 * values in both arrays.
	 */
	public static final int[] styleableSet81 = new int[] {
		16842804, 16844159, 2130969207
	};
	public static final int[] styleableSet82 = new int[] {
		2130968774, 2130969123
	};
	/**
	 * Five ids; styleableSet83Index0 to Index4 cover all of them, with Index4 reading 2130969617.
	 */
	public static final int[] styleableSet83 = new int[] {
		2130969226, 2130969228, 2130969326, 2130969486, 2130969617
	};
	public static final int[] styleableSet84 = new int[] {
		16842766, 16842960, 16843156, 16843230, 16843231, 16843232
	};
	/**
	 * Twenty-three ids in ascending order, with no index constants below.
	 */
	public static final int[] styleableSet85 = new int[] {
		16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968621, 2130968845, 2130969069, 2130969070, 2130969334, 2130969432, 2130969637
	};
	public static final int[] styleableSet86 = new int[] {
		16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969381, 2130969479
	};
	/**
	 * Six consecutive ids, 2130969288 to 2130969293.
	 */
	public static final int[] styleableSet87 = new int[] {
		2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293
	};
	public static final int[] styleableSet88 = new int[] {
		2130968623, 2130968624, 2130968921, 2130969316, 2130969318, 2130969361, 2130969385, 2130969386, 2130969387, 2130969653
	};
	public static final int[] styleableSet89 = new int[] {
		2130969336, 2130969339
	};
	public static final int[] styleableSet90 = new int[] {
		2130968627, 2130968884, 2130969132, 2130969294, 2130969317, 2130969436
	};
	public static final int[] styleableSet91 = new int[] {
		2130968900, 2130969133
	};
	/**
	 * Three consecutive ids, 2130969528 to 2130969530.
	 */
	public static final int[] styleableSet92 = new int[] {
		2130969528, 2130969529, 2130969530
	};
	public static final int[] styleableSet93 = new int[] {
		16843093, 16843097, 16843173, 2130969229, 2130969425
	};
	public static final int[] styleableSet94 = new int[] {
		2130968649, 2130968941, 2130969093, 2130969094, 2130969099, 2130969100, 2130969104, 2130969105, 2130969106, 2130969118, 2130969119, 2130969120, 2130969128, 2130969280
	};
	public static final int[] styleableSet95 = new int[] {
		2130969044, 2130969102, 2130969281, 2130969346, 2130969352
	};
	/**
	 * Thirty-five ids, positions 0 to 34, opening with the single entry of styleableSet2.
	 */
	public static final int[] styleableSet96 = new int[] {
		16842931, 16842964, 16842973, 16843039, 2130968678, 2130968913, 2130968914, 2130968932, 2130968941, 2130969044, 2130969094, 2130969096, 2130969098, 2130969099, 2130969100, 2130969101, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969117, 2130969120, 2130969121, 2130969280, 2130969425, 2130969428, 2130969480, 2130969481, 2130969482, 2130969483, 2130969638
	};
	public static final int[] styleableSet97 = new int[] {
		2130968771, 2130969527
	};
	public static final int[] styleableSet98 = new int[] {
		2130968632, 2130968918, 2130968919, 2130968920, 2130969206, 2130969270, 2130969277, 2130969322, 2130969330, 2130969341, 2130969407, 2130969455, 2130969456, 2130969457, 2130969458, 2130969459, 2130969639, 2130969640, 2130969641
	};
	public static final int[] styleableSet99 = new int[] {
		16843126, 16843465, 2130969342
	};
	public static final int[] styleableSet100 = new int[] {
		2130969468
	};
	public static final int[] styleableSet101 = new int[] {
		16842972, 16843551, 2130969174, 2130969317, 2130969672
	};
	/**
	 * Single id, equal to position 1 of styleableSet30. styleableSet102Index0 reads it from this
	 * array.
	 */
	public static final int[] styleableSet102 = new int[] {
		2130969261
	};
	public static final int[] styleableSet103 = new int[] {
		2130969285, 2130969664
	};
	public static final int[] styleableSet104 = new int[] {
		2130969345, 2130969351
	};
	public static final int[] styleableSet105 = new int[] {
		16842948, 16842987, 16842993, 2130968988, 2130968989, 2130968990, 2130968991, 2130968992, 2130969134, 2130969405, 2130969450, 2130969461
	};
	public static final int[] styleableSet106 = new int[] {
		2130969089
	};
	public static final int[] styleableSet107 = new int[] {
		2130968668
	};
	public static final int[] styleableSet108 = new int[] {
		16842970, 16843039, 16843296, 16843364, 2130968776, 2130968836, 2130968901, 2130969040, 2130969071, 2130969131, 2130969388, 2130969389, 2130969416, 2130969417, 2130969484, 2130969493, 2130969673
	};
	/**
	 * Ten ids, 2130968863 to 2130968873 without 2130968868. Position therefore equals the id minus
	 * 2130968863 only up to position 4; position 5 holds 2130968869.
	 */
	public static final int[] styleableSet109 = new int[] {
		2130968863, 2130968864, 2130968865, 2130968866, 2130968867, 2130968869, 2130968870, 2130968871, 2130968872, 2130968873
	};
	/**
	 * Eleven ids. Of the ids 2130968852 to 2130968858, styleableSet25 lists only 2130968852,
	 * 2130968853, 2130968855, 2130968856 and 2130968858, so 2130968855 is position 2 here but
	 * position 10 there.
	 */
	public static final int[] styleableSet110 = new int[] {
		2130968852, 2130968853, 2130968854, 2130968855, 2130968856, 2130968857, 2130968858, 2130969425, 2130969428, 2130969477, 2130969478
	};
	public static final int[] styleableSet111 = new int[] {
		16842766, 16842788, 16843078, 16843486, 16843487, 2130969042, 2130969043, 2130969126, 2130969127, 2130969599, 2130969600, 2130969601, 2130969602, 2130969603, 2130969607, 2130969608, 2130969609, 2130969613, 2130969643, 2130969644, 2130969645, 2130969647
	};
	public static final int[] styleableSet112 = new int[] {
		2130969447, 2130969448, 2130969449
	};
	/**
	 * Eight ids; the constants cover all of them, from styleableSet113Index0 reading 16843039 to
	 * styleableSet113Index7 reading 2130969271.
	 */
	public static final int[] styleableSet113 = new int[] {
		16843039, 2130968612, 2130968625, 2130968646, 2130968649, 2130968650, 2130968941, 2130969271
	};
	public static final int[] styleableSet114 = new int[] {
		16842930, 16843126, 16843131, 16843362, 2130969376
	};
	public static final int[] styleableSet115 = new int[] {
		16842960, 2130968843
	};
	/**
	 * Same contents as styleableSet8 but a distinct array object; see that field.
	 */
	public static final int[] styleableSet116 = new int[] {
		16843036, 16843156, 16843157, 16843158, 16843532, 16843533
	};
	/**
	 * Single id, also position 1 of styleableSet9 and position 0 of styleableSet10.
	 */
	public static final int[] styleableSet117 = new int[] {
		16843161
	};
	public static final int[] styleableSet118 = new int[] {
		2130968902
	};
	public static final int[] styleableSet119 = new int[] {
		16843044, 16843045, 16843074, 2130969437, 2130969454, 2130969495, 2130969496, 2130969498, 2130969604, 2130969605, 2130969606, 2130969642, 2130969649, 2130969650
	};
	public static final int[] styleableSet120 = new int[] {
		2130969663
	};
	public static final int[] styleableSet121 = new int[] {
		16842754, 16842994, 16843087
	};
	/**
	 * Twenty-six ids. Position equals the id minus 2130969499 up to position 21 (2130969520);
	 * after that the step is uneven, so position 22 holds 2130969522 and position 23 holds
	 * 2130969524.
	 */
	public static final int[] styleableSet122 = new int[] {
		2130969499, 2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505, 2130969506, 2130969507, 2130969508, 2130969509, 2130969510, 2130969511, 2130969512, 2130969513, 2130969514, 2130969515, 2130969516, 2130969517, 2130969518, 2130969519, 2130969520, 2130969522, 2130969524, 2130969525, 2130969526
	};
	/**
	 * Sixteen ids. styleableSet123Index12 reads 2130969024 and styleableSet123Index14 reads
	 * 2130969531.
	 */
	public static final int[] styleableSet123 = new int[] {
		16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969024, 2130969033, 2130969531, 2130969586
	};
	public static final int[] styleableSet124 = new int[] {
		2130969581
	};
	/**
	 * Sixty-seven ids, positions 0 to 66. For example styleableSet125Index0 reads 16842766,
	 * Index22 reads 2130968880 and Index66 reads the last id, 2130969492.
	 */
	public static final int[] styleableSet125 = new int[] {
		16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968876, 2130968877, 2130968878, 2130968879, 2130968880, 2130968881, 2130968947, 2130968948, 2130968949, 2130968950, 2130968951, 2130968952, 2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968965, 2130969046, 2130969047, 2130969048, 2130969049, 2130969054, 2130969055, 2130969056, 2130969057, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969369, 2130969370, 2130969371, 2130969378, 2130969379, 2130969380, 2130969425, 2130969428, 2130969463, 2130969464, 2130969465, 2130969466, 2130969467, 2130969490, 2130969491, 2130969492
	};
	/**
	 * Three ids; position 0 equals position 0 of styleableSet81.
	 */
	public static final int[] styleableSet126 = new int[] {
		16842804, 2130968953, 2130968954
	};
	/**
	 * Thirty ids in ascending order with no index constants.
	 */
	public static final int[] styleableSet127 = new int[] {
		16842927, 16843072, 2130968700, 2130968784, 2130968785, 2130968846, 2130968847, 2130968848, 2130968849, 2130968850, 2130968851, 2130969225, 2130969227, 2130969272, 2130969280, 2130969324, 2130969325, 2130969376, 2130969485, 2130969487, 2130969488, 2130969616, 2130969620, 2130969621, 2130969622, 2130969623, 2130969624, 2130969625, 2130969627, 2130969628
	};
	public static final int[] styleableSet128 = new int[] {
		16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968649
	};
	public static final int[] styleableSet129 = new int[] {
		16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969651
	};
	public static final int[] styleableSet130 = new int[] {
		16842960, 2130968639, 2130968839, 2130968840, 2130968936, 2130969133, 2130969314, 2130969361, 2130969462, 2130969652, 2130969654
	};
	public static final int[] styleableSet131 = new int[] {
		2130968843, 2130969401, 2130969402, 2130969403, 2130969404
	};
	public static final int[] styleableSet132 = new int[] {
		16842752, 16842970, 2130969347, 2130969350, 2130969596
	};
	public static final int[] styleableSet133 = new int[] {
		16842964, 2130968649, 2130968650
	};
	/**
	 * Single id, the same value that opens styleableSet35, styleableSet36, styleableSet38 and
	 * styleableSet63.
	 */
	public static final int[] styleableSet134 = new int[] {
		16842948
	};
	/**
	 * Last table: three ids, with no index constants below.
	 */
	public static final int[] styleableSet135 = new int[] {
		16842960, 16842994, 16842995
	};

	/**
	 * Each index constant is a static final int set from a literal, so it is a compile-time
	 * constant: code that uses it gets the number copied in when it is compiled, and reading it
	 * does not trigger class initialization. Changing a value here therefore needs the using code
	 * recompiled, and the constants' declaration order has no effect. Here styleableSet20[4] is
	 * 2130969431.
	 */
	public static final int styleableSet20Index4 = 4;
	/**
	 * styleableSet26[20] is 2130968752.
	 */
	public static final int styleableSet26Index20 = 20;
	/**
	 * styleableSet71[12] is 2130969066.
	 */
	public static final int styleableSet71Index12 = 12;
	/**
	 * styleableSet113[4] is 2130968649; the same id is position 6 in styleableSet71, so this
	 * constant must stay paired with its own array.
	 */
	public static final int styleableSet113Index4 = 4;
	/**
	 * styleableSet125[22] is 2130968880.
	 */
	public static final int styleableSet125Index22 = 22;
	public static final int styleableSet20Index5 = 5;
	public static final int styleableSet26Index21 = 21;
	public static final int styleableSet71Index13 = 13;
	/**
	 * styleableSet83[0] is 2130969226.
	 */
	public static final int styleableSet83Index0 = 0;
	public static final int styleableSet113Index5 = 5;
	public static final int styleableSet125Index23 = 23;
	public static final int styleableSet20Index6 = 6;
	public static final int styleableSet26Index22 = 22;
	public static final int styleableSet71Index14 = 14;
	public static final int styleableSet83Index1 = 1;
	public static final int styleableSet113Index6 = 6;
	public static final int styleableSet125Index24 = 24;
	public static final int styleableSet20Index7 = 7;
	public static final int styleableSet26Index23 = 23;
	/**
	 * styleableSet45[0] is 2130968661, the same value that styleableSet47Index0 reads from
	 * styleableSet47.
	 */
	public static final int styleableSet45Index0 = 0;
	public static final int styleableSet71Index15 = 15;
	public static final int styleableSet83Index2 = 2;
	public static final int styleableSet113Index7 = 7;
	public static final int styleableSet125Index25 = 25;
	public static final int styleableSet20Index8 = 8;
	public static final int styleableSet26Index24 = 24;
	public static final int styleableSet45Index1 = 1;
	public static final int styleableSet71Index16 = 16;
	public static final int styleableSet83Index3 = 3;
	public static final int styleableSet125Index26 = 26;
	public static final int styleableSet26Index25 = 25;
	/**
	 * styleableSet71[19] is 2130969477.
	 */
	public static final int styleableSet71Index19 = 19;
	public static final int styleableSet83Index4 = 4;
	public static final int styleableSet125Index27 = 27;
	public static final int styleableSet26Index26 = 26;
	public static final int styleableSet71Index20 = 20;
	public static final int styleableSet125Index28 = 28;
	public static final int styleableSet26Index27 = 27;
	/**
	 * Reads the single entry of styleableSet47; any other index would throw.
	 */
	public static final int styleableSet47Index0 = 0;
	public static final int styleableSet125Index29 = 29;
	/**
	 * styleableSet23[0] is 16843039.
	 */
	public static final int styleableSet23Index0 = 0;
	public static final int styleableSet26Index28 = 28;
	public static final int styleableSet72Index0 = 0;
	public static final int styleableSet125Index30 = 30;
	public static final int styleableSet23Index1 = 1;
	public static final int styleableSet26Index29 = 29;
	/**
	 * styleableSet48[0] is 2130969114.
	 */
	public static final int styleableSet48Index0 = 0;
	public static final int styleableSet72Index1 = 1;
	public static final int styleableSet125Index31 = 31;
	public static final int styleableSet23Index2 = 2;
	public static final int styleableSet26Index30 = 30;
	public static final int styleableSet48Index1 = 1;
	public static final int styleableSet72Index2 = 2;
	public static final int styleableSet125Index32 = 32;
	public static final int styleableSet23Index3 = 3;
	public static final int styleableSet26Index31 = 31;
	public static final int styleableSet125Index33 = 33;
	public static final int styleableSet23Index4 = 4;
	public static final int styleableSet26Index32 = 32;
	/**
	 * styleableSet73[1] is 2130968896.
	 */
	public static final int styleableSet73Index1 = 1;
	public static final int styleableSet125Index34 = 34;
	public static final int styleableSet23Index5 = 5;
	public static final int styleableSet26Index33 = 33;
	public static final int styleableSet73Index2 = 2;
	public static final int styleableSet125Index35 = 35;
	public static final int styleableSet23Index6 = 6;
	public static final int styleableSet26Index34 = 34;
	/**
	 * styleableSet51[0] is 16843017.
	 */
	public static final int styleableSet51Index0 = 0;
	public static final int styleableSet73Index3 = 3;
	/**
	 * styleableSet123[0] is 16842901.
	 */
	public static final int styleableSet123Index0 = 0;
	public static final int styleableSet125Index36 = 36;
	public static final int styleableSet23Index7 = 7;
	public static final int styleableSet26Index35 = 35;
	public static final int styleableSet51Index1 = 1;
	public static final int styleableSet73Index4 = 4;
	public static final int styleableSet123Index1 = 1;
	public static final int styleableSet125Index37 = 37;
	public static final int styleableSet23Index8 = 8;
	public static final int styleableSet26Index36 = 36;
	public static final int styleableSet51Index2 = 2;
	public static final int styleableSet73Index6 = 6;
	public static final int styleableSet123Index2 = 2;
	public static final int styleableSet125Index38 = 38;
	public static final int styleableSet23Index9 = 9;
	public static final int styleableSet26Index37 = 37;
	public static final int styleableSet73Index7 = 7;
	public static final int styleableSet123Index3 = 3;
	public static final int styleableSet125Index39 = 39;
	public static final int styleableSet23Index10 = 10;
	public static final int styleableSet26Index39 = 39;
	public static final int styleableSet73Index8 = 8;
	public static final int styleableSet123Index4 = 4;
	public static final int styleableSet125Index40 = 40;
	public static final int styleableSet23Index11 = 11;
	public static final int styleableSet26Index40 = 40;
	public static final int styleableSet73Index9 = 9;
	public static final int styleableSet123Index5 = 5;
	public static final int styleableSet125Index41 = 41;
	public static final int styleableSet23Index12 = 12;
	public static final int styleableSet26Index41 = 41;
	public static final int styleableSet123Index6 = 6;
	public static final int styleableSet125Index42 = 42;
	public static final int styleableSet23Index13 = 13;
	public static final int styleableSet74Index0 = 0;
	public static final int styleableSet123Index7 = 7;
	public static final int styleableSet125Index43 = 43;
	public static final int styleableSet23Index14 = 14;
	/**
	 * styleableSet27[0] is 2130968733.
	 */
	public static final int styleableSet27Index0 = 0;
	public static final int styleableSet74Index1 = 1;
	public static final int styleableSet123Index8 = 8;
	public static final int styleableSet125Index44 = 44;
	public static final int styleableSet23Index15 = 15;
	public static final int styleableSet27Index1 = 1;
	public static final int styleableSet74Index2 = 2;
	public static final int styleableSet123Index9 = 9;
	public static final int styleableSet125Index45 = 45;
	public static final int styleableSet23Index16 = 16;
	public static final int styleableSet27Index2 = 2;
	public static final int styleableSet74Index3 = 3;
	public static final int styleableSet123Index10 = 10;
	public static final int styleableSet125Index46 = 46;
	public static final int styleableSet23Index17 = 17;
	public static final int styleableSet27Index3 = 3;
	public static final int styleableSet74Index4 = 4;
	/**
	 * Reads the single entry of styleableSet102, which is 2130969261, the same value as
	 * styleableSet30[1].
	 */
	public static final int styleableSet102Index0 = 0;
	/**
	 * styleableSet123[12] is 2130969024, which is position 16 in styleableSet17.
	 */
	public static final int styleableSet123Index12 = 12;
	public static final int styleableSet125Index47 = 47;
	public static final int styleableSet23Index18 = 18;
	public static final int styleableSet27Index4 = 4;
	public static final int styleableSet74Index5 = 5;
	/**
	 * styleableSet123[14] is 2130969531.
	 */
	public static final int styleableSet123Index14 = 14;
	public static final int styleableSet125Index48 = 48;
	public static final int styleableSet23Index19 = 19;
	public static final int styleableSet27Index5 = 5;
	public static final int styleableSet74Index6 = 6;
	public static final int styleableSet125Index49 = 49;
	public static final int styleableSet23Index20 = 20;
	public static final int styleableSet27Index6 = 6;
	public static final int styleableSet74Index7 = 7;
	/**
	 * Reads the single entry of styleableSet124, 2130969581.
	 */
	public static final int styleableSet124Index0 = 0;
	public static final int styleableSet125Index50 = 50;
	public static final int styleableSet74Index8 = 8;
	public static final int styleableSet125Index51 = 51;
	/**
	 * styleableSet28[0] is 2130969084.
	 */
	public static final int styleableSet28Index0 = 0;
	public static final int styleableSet74Index9 = 9;
	/**
	 * styleableSet125[0] is 16842766, the smallest id in that array.
	 */
	public static final int styleableSet125Index0 = 0;
	public static final int styleableSet125Index52 = 52;
	public static final int styleableSet28Index1 = 1;
	/**
	 * Reads the single entry of styleableSet107, 2130968668.
	 */
	public static final int styleableSet107Index0 = 0;
	public static final int styleableSet125Index1 = 1;
	public static final int styleableSet125Index53 = 53;
	public static final int styleableSet26Index0 = 0;
	public static final int styleableSet28Index2 = 2;
	public static final int styleableSet125Index2 = 2;
	public static final int styleableSet125Index54 = 54;
	public static final int styleableSet26Index1 = 1;
	/**
	 * styleableSet76[0] is 2130968706, which is also styleableSet78[0].
	 */
	public static final int styleableSet76Index0 = 0;
	public static final int styleableSet125Index3 = 3;
	public static final int styleableSet125Index55 = 55;
	public static final int styleableSet26Index2 = 2;
	/**
	 * styleableSet29[0] is 2130968772.
	 */
	public static final int styleableSet29Index0 = 0;
	public static final int styleableSet76Index1 = 1;
	/**
	 * styleableSet109[0] is 2130968863.
	 */
	public static final int styleableSet109Index0 = 0;
	public static final int styleableSet125Index4 = 4;
	public static final int styleableSet125Index56 = 56;
	public static final int styleableSet26Index3 = 3;
	public static final int styleableSet29Index1 = 1;
	public static final int styleableSet76Index2 = 2;
	public static final int styleableSet109Index1 = 1;
	public static final int styleableSet125Index5 = 5;
	/**
	 * styleableSet125[59] is 2130969463.
	 */
	public static final int styleableSet125Index59 = 59;
	public static final int styleableSet26Index4 = 4;
	/**
	 * styleableSet70[0] is 16843296.
	 */
	public static final int styleableSet70Index0 = 0;
	public static final int styleableSet109Index2 = 2;
	public static final int styleableSet125Index6 = 6;
	public static final int styleableSet125Index60 = 60;
	public static final int styleableSet26Index5 = 5;
	/**
	 * styleableSet30[0] is 2130968773.
	 */
	public static final int styleableSet30Index0 = 0;
	public static final int styleableSet70Index1 = 1;
	public static final int styleableSet109Index3 = 3;
	public static final int styleableSet125Index7 = 7;
	public static final int styleableSet125Index61 = 61;
	public static final int styleableSet26Index6 = 6;
	public static final int styleableSet30Index1 = 1;
	public static final int styleableSet70Index2 = 2;
	/**
	 * styleableSet78[0] is 2130968706.
	 */
	public static final int styleableSet78Index0 = 0;
	public static final int styleableSet109Index4 = 4;
	public static final int styleableSet125Index8 = 8;
	public static final int styleableSet125Index62 = 62;
	/**
	 * styleableSet13[0] is 2130969200.
	 */
	public static final int styleableSet13Index0 = 0;
	public static final int styleableSet26Index7 = 7;
	public static final int styleableSet30Index2 = 2;
	public static final int styleableSet78Index1 = 1;
	/**
	 * styleableSet109[5] is 2130968869.
	 */
	public static final int styleableSet109Index5 = 5;
	public static final int styleableSet125Index9 = 9;
	public static final int styleableSet125Index63 = 63;
	public static final int styleableSet13Index1 = 1;
	public static final int styleableSet26Index8 = 8;
	/**
	 * styleableSet71[0] is 16842964.
	 */
	public static final int styleableSet71Index0 = 0;
	public static final int styleableSet109Index6 = 6;
	public static final int styleableSet125Index10 = 10;
	public static final int styleableSet125Index64 = 64;
	public static final int styleableSet13Index2 = 2;
	public static final int styleableSet26Index9 = 9;
	public static final int styleableSet71Index1 = 1;
	/**
	 * styleableSet79[0] is 2130969425.
	 */
	public static final int styleableSet79Index0 = 0;
	public static final int styleableSet109Index7 = 7;
	public static final int styleableSet125Index11 = 11;
	public static final int styleableSet125Index65 = 65;
	public static final int styleableSet26Index10 = 10;
	public static final int styleableSet71Index2 = 2;
	public static final int styleableSet79Index1 = 1;
	public static final int styleableSet109Index8 = 8;
	public static final int styleableSet125Index12 = 12;
	/**
	 * styleableSet125[66] is 2130969492, the last id in that array.
	 */
	public static final int styleableSet125Index66 = 66;
	public static final int styleableSet26Index11 = 11;
	public static final int styleableSet71Index3 = 3;
	public static final int styleableSet109Index9 = 9;
	public static final int styleableSet125Index13 = 13;
	public static final int styleableSet26Index12 = 12;
	public static final int styleableSet71Index4 = 4;
	/**
	 * styleableSet80[0] is 16843958; styleableSet81Index0 reads a different value.
	 */
	public static final int styleableSet80Index0 = 0;
	public static final int styleableSet125Index14 = 14;
	/**
	 * styleableSet126[0] is 16842804.
	 */
	public static final int styleableSet126Index0 = 0;
	public static final int styleableSet26Index13 = 13;
	public static final int styleableSet71Index5 = 5;
	public static final int styleableSet80Index1 = 1;
	public static final int styleableSet125Index15 = 15;
	public static final int styleableSet126Index1 = 1;
	public static final int styleableSet26Index14 = 14;
	public static final int styleableSet71Index6 = 6;
	public static final int styleableSet80Index2 = 2;
	public static final int styleableSet125Index16 = 16;
	public static final int styleableSet126Index2 = 2;
	public static final int styleableSet26Index15 = 15;
	public static final int styleableSet71Index7 = 7;
	public static final int styleableSet125Index17 = 17;
	public static final int styleableSet26Index16 = 16;
	public static final int styleableSet71Index8 = 8;
	/**
	 * styleableSet81[0] is 16842804, matching styleableSet126[0].
	 */
	public static final int styleableSet81Index0 = 0;
	public static final int styleableSet113Index0 = 0;
	public static final int styleableSet125Index18 = 18;
	/**
	 * styleableSet20[1] is 2130969050.
	 */
	public static final int styleableSet20Index1 = 1;
	public static final int styleableSet26Index17 = 17;
	public static final int styleableSet71Index9 = 9;
	public static final int styleableSet81Index1 = 1;
	public static final int styleableSet113Index1 = 1;
	public static final int styleableSet125Index19 = 19;
	public static final int styleableSet20Index2 = 2;
	public static final int styleableSet26Index18 = 18;
	public static final int styleableSet71Index10 = 10;
	public static final int styleableSet81Index2 = 2;
	public static final int styleableSet113Index2 = 2;
	public static final int styleableSet125Index20 = 20;
	public static final int styleableSet20Index3 = 3;
	public static final int styleableSet26Index19 = 19;
	public static final int styleableSet71Index11 = 11;
	public static final int styleableSet113Index3 = 3;
	/**
	 * styleableSet125[21] is 2130968879.
	 */
	public static final int styleableSet125Index21 = 21;


}
