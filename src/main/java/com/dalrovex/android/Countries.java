/*
 * Maps server country ids to display resources and orders them for a picker. countries is a fixed
 * table indexed by row, each row holding a name string resource, a numeric code and a flag
 * drawable. NO_COUNTRY is the single placeholder row, whose three values are all 0.
 * sortCountriesForSpinner reads every real name through the given Context, sorts the rows by the
 * current locale's collation and puts the placeholder first under a caller-supplied label. It
 * writes two parallel results into caller-owned containers: outNames for display, and
 * positionToRow to turn a picked position back into a row. Since the row index is the id,
 * inserting, removing or reordering rows changes which country every stored id means.
 */
package com.dalrovex.android;

import android.content.Context;

import com.dalrovex.internetradio.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Countries as the server numbers them: the row index is the country_id. Columns: name string,
 * ISO 3166-1 numeric code, flag drawable. Row 174 is no country, shown as "all countries".
 */
public class Countries {
	/**
	 * 0 is not a valid resource id, so getString or a drawable lookup on this row's entries fails.
	 * sortCountriesForSpinner skips the row when reading names and shows the caller's label in its
	 * place. Any other code that reads a row's name or flag has to test for this index first.
	 */
	public static final int NO_COUNTRY = 174;

	/**
	 * 250 rows, indexes 0 to 249. Column 0 is the name string resource, column 1 the numeric code,
	 * column 2 the flag drawable. For example, countries[183] gives R.string.country_ru, 643 and
	 * R.drawable.flag_ru, and countries[174] gives 0, 0, 0. final fixes only the array reference;
	 * the row contents are still writable by any caller.
	 */
	public static final int[][] countries = {
			{R.string.country_af, 4, R.drawable.flag_af}, // 0
			{R.string.country_ax, 248, R.drawable.flag_ax}, // 1
			{R.string.country_al, 8, R.drawable.flag_al}, // 2
			{R.string.country_dz, 12, R.drawable.flag_dz}, // 3
			{R.string.country_as, 16, R.drawable.flag_as}, // 4
			{R.string.country_ad, 20, R.drawable.flag_ad}, // 5
			{R.string.country_ao, 24, R.drawable.flag_ao}, // 6
			{R.string.country_ai, 660, R.drawable.flag_ai}, // 7
			{R.string.country_aq, 10, R.drawable.flag_aq}, // 8
			{R.string.country_ag, 28, R.drawable.flag_ag}, // 9
			{R.string.country_ar, 32, R.drawable.flag_ar}, // 10
			{R.string.country_am, 51, R.drawable.flag_am}, // 11
			{R.string.country_aw, 533, R.drawable.flag_aw}, // 12
			{R.string.country_au, 36, R.drawable.flag_au}, // 13
			{R.string.country_at, 40, R.drawable.flag_at}, // 14
			{R.string.country_az, 31, R.drawable.flag_az}, // 15
			{R.string.country_bs, 44, R.drawable.flag_bs}, // 16
			{R.string.country_bh, 48, R.drawable.flag_bh}, // 17
			{R.string.country_bd, 50, R.drawable.flag_bd}, // 18
			{R.string.country_bb, 52, R.drawable.flag_bb}, // 19
			{R.string.country_by, 112, R.drawable.flag_by}, // 20
			{R.string.country_be, 56, R.drawable.flag_be}, // 21
			{R.string.country_bz, 84, R.drawable.flag_bz}, // 22
			{R.string.country_bj, 204, R.drawable.flag_bj}, // 23
			{R.string.country_bm, 60, R.drawable.flag_bm}, // 24
			{R.string.country_bt, 64, R.drawable.flag_bt}, // 25
			{R.string.country_bo, 68, R.drawable.flag_bo}, // 26
			{R.string.country_bq, 535, R.drawable.flag_bq}, // 27
			{R.string.country_ba, 70, R.drawable.flag_ba}, // 28
			{R.string.country_bw, 72, R.drawable.flag_bw}, // 29
			{R.string.country_bv, 74, R.drawable.flag_bv}, // 30
			{R.string.country_br, 76, R.drawable.flag_br}, // 31
			{R.string.country_io, 86, R.drawable.flag_io}, // 32
			{R.string.country_bn, 96, R.drawable.flag_bn}, // 33
			{R.string.country_bg, 100, R.drawable.flag_bg}, // 34
			{R.string.country_bf, 854, R.drawable.flag_bf}, // 35
			{R.string.country_bi, 108, R.drawable.flag_bi}, // 36
			{R.string.country_cv, 132, R.drawable.flag_cv}, // 37
			{R.string.country_kh, 116, R.drawable.flag_kh}, // 38
			{R.string.country_cm, 120, R.drawable.flag_cm}, // 39
			{R.string.country_ca, 124, R.drawable.flag_ca}, // 40
			{R.string.country_ky, 136, R.drawable.flag_ky}, // 41
			{R.string.country_cf, 140, R.drawable.flag_cf}, // 42
			{R.string.country_td, 148, R.drawable.flag_td}, // 43
			{R.string.country_cl, 152, R.drawable.flag_cl}, // 44
			{R.string.country_cn, 156, R.drawable.flag_cn}, // 45
			{R.string.country_cx, 162, R.drawable.flag_cx}, // 46
			{R.string.country_cc, 166, R.drawable.flag_cc}, // 47
			{R.string.country_co, 170, R.drawable.flag_co}, // 48
			{R.string.country_km, 174, R.drawable.flag_km}, // 49
			{R.string.country_cg, 178, R.drawable.flag_cg}, // 50
			{R.string.country_cd, 180, R.drawable.flag_cd}, // 51
			{R.string.country_ck, 184, R.drawable.flag_ck}, // 52
			{R.string.country_cr, 188, R.drawable.flag_cr}, // 53
			{R.string.country_ci, 384, R.drawable.flag_ci}, // 54
			{R.string.country_hr, 191, R.drawable.flag_hr}, // 55
			{R.string.country_cu, 192, R.drawable.flag_cu}, // 56
			{R.string.country_cw, 531, R.drawable.flag_cw}, // 57
			{R.string.country_cy, 196, R.drawable.flag_cy}, // 58
			{R.string.country_cz, 203, R.drawable.flag_cz}, // 59
			{R.string.country_dk, 208, R.drawable.flag_dk}, // 60
			{R.string.country_dj, 262, R.drawable.flag_dj}, // 61
			{R.string.country_dm, 212, R.drawable.flag_dm}, // 62
			{R.string.country_do, 214, R.drawable.flag_do}, // 63
			{R.string.country_ec, 218, R.drawable.flag_ec}, // 64
			{R.string.country_eg, 818, R.drawable.flag_eg}, // 65
			{R.string.country_sv, 222, R.drawable.flag_sv}, // 66
			{R.string.country_gq, 226, R.drawable.flag_gq}, // 67
			{R.string.country_er, 232, R.drawable.flag_er}, // 68
			{R.string.country_ee, 233, R.drawable.flag_ee}, // 69
			{R.string.country_sz, 748, R.drawable.flag_sz}, // 70
			{R.string.country_et, 231, R.drawable.flag_et}, // 71
			{R.string.country_fk, 238, R.drawable.flag_fk}, // 72
			{R.string.country_fo, 234, R.drawable.flag_fo}, // 73
			{R.string.country_fj, 242, R.drawable.flag_fj}, // 74
			{R.string.country_fi, 246, R.drawable.flag_fi}, // 75
			{R.string.country_fr, 250, R.drawable.flag_fr}, // 76
			{R.string.country_gf, 254, R.drawable.flag_gf}, // 77
			{R.string.country_pf, 258, R.drawable.flag_pf}, // 78
			{R.string.country_tf, 260, R.drawable.flag_tf}, // 79
			{R.string.country_ga, 266, R.drawable.flag_ga}, // 80
			{R.string.country_gm, 270, R.drawable.flag_gm}, // 81
			{R.string.country_ge, 268, R.drawable.flag_ge}, // 82
			{R.string.country_de, 276, R.drawable.flag_de}, // 83
			{R.string.country_gh, 288, R.drawable.flag_gh}, // 84
			{R.string.country_gi, 292, R.drawable.flag_gi}, // 85
			{R.string.country_gr, 300, R.drawable.flag_gr}, // 86
			{R.string.country_gl, 304, R.drawable.flag_gl}, // 87
			{R.string.country_gd, 308, R.drawable.flag_gd}, // 88
			{R.string.country_gp, 312, R.drawable.flag_gp}, // 89
			{R.string.country_gu, 316, R.drawable.flag_gu}, // 90
			{R.string.country_gt, 320, R.drawable.flag_gt}, // 91
			{R.string.country_gg, 831, R.drawable.flag_gg}, // 92
			{R.string.country_gn, 324, R.drawable.flag_gn}, // 93
			{R.string.country_gw, 624, R.drawable.flag_gw}, // 94
			{R.string.country_gy, 328, R.drawable.flag_gy}, // 95
			{R.string.country_ht, 332, R.drawable.flag_ht}, // 96
			{R.string.country_hm, 334, R.drawable.flag_hm}, // 97
			{R.string.country_va, 336, R.drawable.flag_va}, // 98
			{R.string.country_hn, 340, R.drawable.flag_hn}, // 99
			{R.string.country_hk, 344, R.drawable.flag_hk}, // 100
			{R.string.country_hu, 348, R.drawable.flag_hu}, // 101
			{R.string.country_is, 352, R.drawable.flag_is}, // 102
			{R.string.country_in, 356, R.drawable.flag_in}, // 103
			{R.string.country_id, 360, R.drawable.flag_id}, // 104
			{R.string.country_ir, 364, R.drawable.flag_ir}, // 105
			{R.string.country_iq, 368, R.drawable.flag_iq}, // 106
			{R.string.country_ie, 372, R.drawable.flag_ie}, // 107
			{R.string.country_im, 833, R.drawable.flag_im}, // 108
			{R.string.country_il, 376, R.drawable.flag_il}, // 109
			{R.string.country_it, 380, R.drawable.flag_it}, // 110
			{R.string.country_jm, 388, R.drawable.flag_jm}, // 111
			{R.string.country_jp, 392, R.drawable.flag_jp}, // 112
			{R.string.country_je, 832, R.drawable.flag_je}, // 113
			{R.string.country_jo, 400, R.drawable.flag_jo}, // 114
			{R.string.country_kz, 398, R.drawable.flag_kz}, // 115
			{R.string.country_ke, 404, R.drawable.flag_ke}, // 116
			{R.string.country_ki, 296, R.drawable.flag_ki}, // 117
			{R.string.country_kw, 414, R.drawable.flag_kw}, // 118
			{R.string.country_kg, 417, R.drawable.flag_kg}, // 119
			{R.string.country_la, 418, R.drawable.flag_la}, // 120
			{R.string.country_lv, 428, R.drawable.flag_lv}, // 121
			{R.string.country_lb, 422, R.drawable.flag_lb}, // 122
			{R.string.country_ls, 426, R.drawable.flag_ls}, // 123
			{R.string.country_lr, 430, R.drawable.flag_lr}, // 124
			{R.string.country_ly, 434, R.drawable.flag_ly}, // 125
			{R.string.country_li, 438, R.drawable.flag_li}, // 126
			{R.string.country_lt, 440, R.drawable.flag_lt}, // 127
			{R.string.country_lu, 442, R.drawable.flag_lu}, // 128
			{R.string.country_mo, 446, R.drawable.flag_mo}, // 129
			{R.string.country_mg, 450, R.drawable.flag_mg}, // 130
			{R.string.country_mw, 454, R.drawable.flag_mw}, // 131
			{R.string.country_my, 458, R.drawable.flag_my}, // 132
			{R.string.country_mv, 462, R.drawable.flag_mv}, // 133
			{R.string.country_ml, 466, R.drawable.flag_ml}, // 134
			{R.string.country_mt, 470, R.drawable.flag_mt}, // 135
			{R.string.country_mh, 584, R.drawable.flag_mh}, // 136
			{R.string.country_mq, 474, R.drawable.flag_mq}, // 137
			{R.string.country_mr, 478, R.drawable.flag_mr}, // 138
			{R.string.country_mu, 480, R.drawable.flag_mu}, // 139
			{R.string.country_yt, 175, R.drawable.flag_yt}, // 140
			{R.string.country_mx, 484, R.drawable.flag_mx}, // 141
			{R.string.country_fm, 583, R.drawable.flag_fm}, // 142
			{R.string.country_md, 498, R.drawable.flag_md}, // 143
			{R.string.country_mc, 492, R.drawable.flag_mc}, // 144
			{R.string.country_mn, 496, R.drawable.flag_mn}, // 145
			{R.string.country_me, 499, R.drawable.flag_me}, // 146
			{R.string.country_ms, 500, R.drawable.flag_ms}, // 147
			{R.string.country_ma, 504, R.drawable.flag_ma}, // 148
			{R.string.country_mz, 508, R.drawable.flag_mz}, // 149
			{R.string.country_mm, 104, R.drawable.flag_mm}, // 150
			{R.string.country_na, 516, R.drawable.flag_na}, // 151
			{R.string.country_nr, 520, R.drawable.flag_nr}, // 152
			{R.string.country_np, 524, R.drawable.flag_np}, // 153
			{R.string.country_nl, 528, R.drawable.flag_nl}, // 154
			{R.string.country_nc, 540, R.drawable.flag_nc}, // 155
			{R.string.country_nz, 554, R.drawable.flag_nz}, // 156
			{R.string.country_ni, 558, R.drawable.flag_ni}, // 157
			{R.string.country_ne, 562, R.drawable.flag_ne}, // 158
			{R.string.country_ng, 566, R.drawable.flag_ng}, // 159
			{R.string.country_nu, 570, R.drawable.flag_nu}, // 160
			{R.string.country_nf, 574, R.drawable.flag_nf}, // 161
			{R.string.country_kp, 408, R.drawable.flag_kp}, // 162
			{R.string.country_mk, 807, R.drawable.flag_mk}, // 163
			{R.string.country_mp, 580, R.drawable.flag_mp}, // 164
			{R.string.country_no, 578, R.drawable.flag_no}, // 165
			{R.string.country_om, 512, R.drawable.flag_om}, // 166
			{R.string.country_pk, 586, R.drawable.flag_pk}, // 167
			{R.string.country_pw, 585, R.drawable.flag_pw}, // 168
			{R.string.country_ps, 275, R.drawable.flag_ps}, // 169
			{R.string.country_pa, 591, R.drawable.flag_pa}, // 170
			{R.string.country_pg, 598, R.drawable.flag_pg}, // 171
			{R.string.country_py, 600, R.drawable.flag_py}, // 172
			{R.string.country_pe, 604, R.drawable.flag_pe}, // 173
			{0, 0, 0}, // 174: no country (all countries)
			{R.string.country_ph, 608, R.drawable.flag_ph}, // 175
			{R.string.country_pn, 612, R.drawable.flag_pn}, // 176
			{R.string.country_pl, 616, R.drawable.flag_pl}, // 177
			{R.string.country_pt, 620, R.drawable.flag_pt}, // 178
			{R.string.country_pr, 630, R.drawable.flag_pr}, // 179
			{R.string.country_qa, 634, R.drawable.flag_qa}, // 180
			{R.string.country_re, 638, R.drawable.flag_re}, // 181
			{R.string.country_ro, 642, R.drawable.flag_ro}, // 182
			{R.string.country_ru, 643, R.drawable.flag_ru}, // 183
			{R.string.country_rw, 646, R.drawable.flag_rw}, // 184
			{R.string.country_bl, 652, R.drawable.flag_bl}, // 185
			{R.string.country_sh, 654, R.drawable.flag_sh}, // 186
			{R.string.country_kn, 659, R.drawable.flag_kn}, // 187
			{R.string.country_lc, 662, R.drawable.flag_lc}, // 188
			{R.string.country_mf, 663, R.drawable.flag_mf}, // 189
			{R.string.country_pm, 666, R.drawable.flag_pm}, // 190
			{R.string.country_vc, 670, R.drawable.flag_vc}, // 191
			{R.string.country_ws, 882, R.drawable.flag_ws}, // 192
			{R.string.country_sm, 674, R.drawable.flag_sm}, // 193
			{R.string.country_st, 678, R.drawable.flag_st}, // 194
			{R.string.country_sa, 682, R.drawable.flag_sa}, // 195
			{R.string.country_sn, 686, R.drawable.flag_sn}, // 196
			{R.string.country_rs, 688, R.drawable.flag_rs}, // 197
			{R.string.country_sc, 690, R.drawable.flag_sc}, // 198
			{R.string.country_sl, 694, R.drawable.flag_sl}, // 199
			{R.string.country_sg, 702, R.drawable.flag_sg}, // 200
			{R.string.country_sx, 534, R.drawable.flag_sx}, // 201
			{R.string.country_sk, 703, R.drawable.flag_sk}, // 202
			{R.string.country_si, 705, R.drawable.flag_si}, // 203
			{R.string.country_sb, 90, R.drawable.flag_sb}, // 204
			{R.string.country_so, 706, R.drawable.flag_so}, // 205
			{R.string.country_za, 710, R.drawable.flag_za}, // 206
			{R.string.country_gs, 239, R.drawable.flag_gs}, // 207
			{R.string.country_kr, 410, R.drawable.flag_kr}, // 208
			{R.string.country_ss, 728, R.drawable.flag_ss}, // 209
			{R.string.country_es, 724, R.drawable.flag_es}, // 210
			{R.string.country_lk, 144, R.drawable.flag_lk}, // 211
			{R.string.country_sd, 729, R.drawable.flag_sd}, // 212
			{R.string.country_sr, 740, R.drawable.flag_sr}, // 213
			{R.string.country_sj, 744, R.drawable.flag_sj}, // 214
			{R.string.country_se, 752, R.drawable.flag_se}, // 215
			{R.string.country_ch, 756, R.drawable.flag_ch}, // 216
			{R.string.country_sy, 760, R.drawable.flag_sy}, // 217
			{R.string.country_tw, 158, R.drawable.flag_tw}, // 218
			{R.string.country_tj, 762, R.drawable.flag_tj}, // 219
			{R.string.country_tz, 834, R.drawable.flag_tz}, // 220
			{R.string.country_th, 764, R.drawable.flag_th}, // 221
			{R.string.country_tl, 626, R.drawable.flag_tl}, // 222
			{R.string.country_tg, 768, R.drawable.flag_tg}, // 223
			{R.string.country_tk, 772, R.drawable.flag_tk}, // 224
			{R.string.country_to, 776, R.drawable.flag_to}, // 225
			{R.string.country_tt, 780, R.drawable.flag_tt}, // 226
			{R.string.country_tn, 788, R.drawable.flag_tn}, // 227
			{R.string.country_tm, 795, R.drawable.flag_tm}, // 228
			{R.string.country_tc, 796, R.drawable.flag_tc}, // 229
			{R.string.country_tv, 798, R.drawable.flag_tv}, // 230
			{R.string.country_tr, 792, R.drawable.flag_tr}, // 231
			{R.string.country_ug, 800, R.drawable.flag_ug}, // 232
			{R.string.country_ua, 804, R.drawable.flag_ua}, // 233
			{R.string.country_ae, 784, R.drawable.flag_ae}, // 234
			{R.string.country_gb, 826, R.drawable.flag_gb}, // 235
			{R.string.country_us, 840, R.drawable.flag_us}, // 236
			{R.string.country_um, 581, R.drawable.flag_um}, // 237
			{R.string.country_uy, 858, R.drawable.flag_uy}, // 238
			{R.string.country_uz, 860, R.drawable.flag_uz}, // 239
			{R.string.country_vu, 548, R.drawable.flag_vu}, // 240
			{R.string.country_ve, 862, R.drawable.flag_ve}, // 241
			{R.string.country_vn, 704, R.drawable.flag_vn}, // 242
			{R.string.country_vg, 92, R.drawable.flag_vg}, // 243
			{R.string.country_vi, 850, R.drawable.flag_vi}, // 244
			{R.string.country_wf, 876, R.drawable.flag_wf}, // 245
			{R.string.country_eh, 732, R.drawable.flag_eh}, // 246
			{R.string.country_ye, 887, R.drawable.flag_ye}, // 247
			{R.string.country_zm, 894, R.drawable.flag_zm}, // 248
			{R.string.country_zw, 716, R.drawable.flag_zw}, // 249
	};

	/**
	 * Fills outNames (countries.length entries) with allLabel at position 0, standing for row 174,
	 * then the other countries sorted by their localized names, and positionToRow with each
	 * position's row. Returns the position of countryNumber.
	 */
	public static int sortCountriesForSpinner(int countryNumber, Context context, HashMap<Integer, Integer> positionToRow, String[] outNames, String allLabel) {
		// Holds row indexes rather than names, so once sorted the list is directly the
		// position-to-row order that the loop below writes out.
		List<Integer> rows = new ArrayList<>();
		// Sized to the whole table and indexed by row, so names[row] is a direct lookup. Slot
		// NO_COUNTRY stays null until the label is written after sorting.
		String[] names = new String[countries.length];
		for (int i = 0; i < countries.length; i++) {
			// The placeholder is skipped because its string id is 0 and getString(0) throws
			// Resources.NotFoundException. This leaves 249 rows to sort.
			if (i != NO_COUNTRY) {
				rows.add(i);
				// Each name is read once up front, instead of inside the comparator, where it
				// would be fetched again on every comparison of the sort.
				names[i] = context.getString(countries[i][0]);
			}
		}
		// A Collator orders by the language rules of the configuration locale rather than by char
		// codes. In German, for example, a name starting with Ö sorts among the O names instead of
		// after every name starting with Z.
		Collator collator = Collator.getInstance(context.getResources().getConfiguration().locale);
		// List.sort is stable, so two rows whose localized names compare equal keep their table
		// order.
		rows.sort((a, b) -> collator.compare(names[a], names[b]));
		// The placeholder is inserted after sorting, so it always lands at position 0 whatever its
		// label is. The list now has countries.length entries, 250.
		rows.add(0, NO_COUNTRY);
		// Written after the sort so the label never takes part in a comparison. Written before the
		// loop so outNames[0] receives it.
		names[NO_COUNTRY] = allLabel;
		// The map belongs to the caller and is filled in place. Clearing it drops entries from an
		// earlier call, although the same 250 positions are rewritten every time.
		positionToRow.clear();
		// Stays 0 when countryNumber matches no row, for example -1 or 250, so an unknown id
		// selects the all-countries entry.
		int selected = 0;
		// outNames must have at least 250 slots, or the write below throws
		// ArrayIndexOutOfBoundsException. A longer array keeps whatever it held past index 249.
		for (int pos = 0; pos < rows.size(); pos++) {
			int row = rows.get(pos);
			positionToRow.put(pos, row);
			outNames[pos] = names[row];
			// Rows in the list are unique, so at most one position matches. Passing 174 selects
			// position 0, and passing 183 selects wherever that row's localized name sorted to.
			if (row == countryNumber) {
				selected = pos;
			}
		}
		return selected;
	}
}
