package com.drameria.ad;

import static org.junit.Assert.assertEquals;

import com.drameria.ad.model.entity.AppId;
import com.drameria.ad.model.entity.HTime;
import com.drameria.ad.model.entity.Ration;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppIdTest extends AdTestBase {

	/**
	 * AppId reads appid.json from the cache directory when it is constructed.
	 */
	private AppId load(String json) throws Exception {
		writeCache("appid.json", json);
		return new AppId(app);
	}

	/**
	 * Formats "name:weight" pairs joined by spaces, e.g. "b_wanghao:30 b_baidu:70".
	 */
	private static String names(List<Ration> l) {
		StringBuilder sb = new StringBuilder();
		for (Ration r : l) {
			sb.append(r.name).append(':').append(r.weight).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * Defaults: two banner slots, each with b_wanghao before b_baidu, and two interstitial slots.
	 */
	private static void assertDefaultSchedules(AppId id) {
		assertEquals(2, id.bannerConfig.size());
		for (List<Ration> l : id.bannerConfig.values()) {
			assertEquals("b_wanghao", l.get(0).name);
			assertEquals("b_baidu", l.get(1).name);
		}
		assertEquals(2, id.interstitialConfig.size());
	}

	@Test
	public void badStatusOrMissingNodesFallBackToDefaults() throws Exception {
		// A missing status and a status of 0 both count as bad.
		for (String bad : new String[] { "{\"offerwall\":\"dianjoy\"}", "{\"status\":0,\"offerwall\":\"dianjoy\"}" }) {
			AppId id = load(bad);
			assertEquals("wanghao", id.offerWall);
			assertEquals("YOUR_BAIDU_APP_ID", id.baidu.getApp_id());
			assertDefaultSchedules(id);
		}
		// a baidu node without a dianjoy one resets both
		AppId id = load("{\"status\":1,\"appids\":{\"baidu\":{\"app_id\":\"B\",\"app_sec\":\"S\"}}}");
		assertEquals("YOUR_BAIDU_APP_ID", id.baidu.getApp_id());
		assertEquals("YOUR_DIANJOY_APP_ID", id.dianjoy.getAppid());
		assertDefaultSchedules(id);
		assertEquals("wanghao", id.offerWall);
		assertEquals(2, id.publishStrategy);
		assertEquals(30, id.offerWallJifen);
	}

	@Test
	public void schedulesPairWeightsAndNamesByPositionAndSkipBadEntries() throws Exception {
		// Only the first entry is usable. The second has its start after its end and one name for
		// two weights; the third has a single hour.
		String banner = "[{\"t\":\"9,18\",\"r\":\"30,70\",\"p\":\"b_wanghao,b_baidu\"},"
				+ "{\"t\":\"18,9\",\"r\":\"50,50\",\"p\":\"b_wanghao\"},{\"t\":\"7\",\"r\":\"100\",\"p\":\"b_baidu\"}]";
		// Here the interstitial schedule is a raw JSON array, while the banner one is a quoted
		// string.
		AppId id = load("{\"status\":1,\"appids\":{\"baidu\":{\"app_id\":\"B\",\"app_sec\":\"S\"},\"dianjoy\":{\"appid\":\"D\"}},"
				+ "\"banner\":" + JSONObject.quote(banner) + ",\"interstitial\":[{\"t\":\"0,24\",\"r\":\"100\",\"p\":\"f_baidu\"}],"
				+ "\"offerwall\":\"dianjoy\",\"publishStrategy\":1,\"offerWallJifen\":45}");
		assertEquals("B", id.baidu.getApp_id());
		assertEquals("S", id.baidu.getApp_sec());
		assertEquals("D", id.dianjoy.getAppid());
		assertEquals(1, id.bannerConfig.size());
		Map.Entry<HTime, List<Ration>> e = id.bannerConfig.entrySet().iterator().next();
		assertEquals(9, e.getKey().getStartHour());
		assertEquals(18, e.getKey().getEndHour());
		assertEquals("b_wanghao:30 b_baidu:70", names(e.getValue()));
		// the interstitial schedule may come as an array instead of a string
		assertEquals("f_baidu:100", names(id.interstitialConfig.values().iterator().next()));
		assertEquals("dianjoy", id.offerWall);
		assertEquals(1, id.publishStrategy);
		assertEquals(45, id.offerWallJifen);
	}
}
