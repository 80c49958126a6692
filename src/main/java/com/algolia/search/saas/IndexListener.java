/*
 * Declares callbacks for index operations, grouped in pairs: each Result method receives the
 * Index, the inputs echoed back and the server's JSONObject reply, and each matching Error method
 * receives the same inputs with an AlgoliaException instead of a reply. Batch operations have two
 * overloads, one taking a JSONArray and one a List of JSONObject, and a non-abstract implementing
 * class must define every method, including both overloads.
 */
package com.algolia.search.saas;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IndexListener {

  void getObjectResult(Index index, String objectID, JSONObject object);

  void getObjectError(Index index, String objectID, AlgoliaException e);

  void addObjectResult(Index index, JSONObject object, JSONObject data);

  void addObjectError(Index index, JSONObject object, AlgoliaException e);

  void addObjectsResult(Index index, JSONArray array, JSONObject data);

  void addObjectsError(Index index, JSONArray array, AlgoliaException e);

  void addObjectsResult(Index index, List<JSONObject> objects, JSONObject data);

  void addObjectsError(Index index, List<JSONObject> objects, AlgoliaException e);

  /**
   * The objectId is passed apart from the object body, so the implementer need not read it back
   * out of the JSON.
   */
  void saveObjectResult(Index index, JSONObject object, String objectId, JSONObject data);

  void saveObjectError(Index index, JSONObject object, String objectId, AlgoliaException e);

  void saveObjectsResult(Index index, JSONArray array, JSONObject data);

  void saveObjectsError(Index index, JSONArray array, AlgoliaException e);

  void saveObjectsResult(Index index, List<JSONObject> objects, JSONObject data);

  void saveObjectsError(Index index, List<JSONObject> objects, AlgoliaException e);

  void partialUpdateResult(Index index, JSONObject object, String objectId, JSONObject data);

  void partialUpdateError(Index index, JSONObject object, String objectId, AlgoliaException e);

  void partialUpdateObjectsResult(Index index, JSONArray array, JSONObject data);

  void partialUpdateObjectsError(Index index, JSONArray array, AlgoliaException e);

  void partialUpdateObjectsResult(Index index, List<JSONObject> object, JSONObject data);

  void partialUpdateObjectsError(Index index, List<JSONObject> object, AlgoliaException e);

  void deleteObjectResult(Index index, String objectId, JSONObject data);

  void deleteObjectError(Index index, String objectId, AlgoliaException e);

  void deleteObjectsResult(Index index, JSONArray object, JSONObject data);

  void deleteObjectsError(Index index, List<JSONObject> object, AlgoliaException e);

  /**
   * Getting the Query back lets an implementer match a reply to the search that produced it when
   * several are in flight.
   */
  void searchResult(Index index, Query query, JSONObject data);

  void searchError(Index index, Query query, AlgoliaException e);

  /**
   * Unlike the other results, this one receives only a String, while the error side receives the
   * taskId being waited on.
   */
  void waitTaskResult(Index index, String data);

  void waitTaskError(Index index, String taskId, AlgoliaException e);

  void getSettingsResult(Index index, JSONObject data);

  void getSettingsError(Index index, AlgoliaException e);

  /**
   * The settings that were sent come back beside the reply, so the implementer can compare them
   * with what the server returned.
   */
  void setSettingsResult(Index index, JSONObject settings, JSONObject data);

  void setSettingsError(Index index, JSONObject settings, AlgoliaException e);
}
