/*
 * Writes each record map to Redis as a hash named PR- plus its notification id, and adds that name
 * to a set keyed by the approver's employee number. Each employee's set therefore lists the hash
 * keys of their records. A pipelined pass then writes the same hashes a second time.
 */
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.PipelineBlock;

public class DataLoadToRedis {

	public void behaveAsMap(Jedis jedis) {
		jedis.set("field1", "value");
	}

	public void loadSetAndHashKey(final Utils utility , Jedis jedis,final List<Map<String, String>> listRecords) throws InterruptedException {

		for (Map<String, String> map : listRecords) {
			String hashkeyUniqueID = "";
			String empNumber = "";
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if ("NOTIFICATIONID".equalsIgnoreCase(entry.getKey())) {
					hashkeyUniqueID = "PR-" + utility.isNullCheck(entry.getValue());
				}
				if ("APPROVEREMPLOYEENUMBER".equalsIgnoreCase(entry.getKey())) {
					// Values were already passed through isNullCheck in getDBRecords, so a row
					// with no approver number lands in the set whose key is a single space.
					empNumber = entry.getValue();
				}

			}
			// Hashkey create
			jedis.hmset(hashkeyUniqueID, map);
			// Set Key
			jedis.sadd(empNumber, hashkeyUniqueID);

		}
		jedis.pipelined(new PipelineBlock() {
			public void execute() {
				for (Map<String, String> map : listRecords) {
					for (Map.Entry<String, String> entry : map.entrySet()) {
						// Resetting the key per entry does no harm, because hmset runs only in the
						// iteration that matched NOTIFICATIONID, so it runs once per map.
						String hashkeyUniqueID ="";
						if ("NOTIFICATIONID".equalsIgnoreCase(entry.getKey())) {
							hashkeyUniqueID =  "PR-"	+ utility.isNullCheck(entry.getValue());
							hmset(hashkeyUniqueID, map);
						}
					}
			}
		}
		});
	}
	
	

}
