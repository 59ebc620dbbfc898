/*
 * Declares storage operations over level and game records: listing, counting, lookup by id or
 * name, creation, and updates of state, visit time and SGF bytes with size. insert returns a long;
 * the update, count and insertSgf methods return int.
 */
package app.sgf;

import java.util.List;

public interface GameStore {

  List<LevelRecord> listLevels(long collId);

  LevelRecord findLevel(long userId, String levelName);

  LevelRecord getLevel(long rowId);

  LevelRecord createLevel();

  long insert(GameRecord rec);

  int countLevels(long collId);

  int countSolvedLevels(long collId);

  int updateLevelState(long rowId, String state);

  LevelRecord findLevelByName(String levelName);

  int countByName(String name);

  int updateLevel(long rowId, String state, long visit);

  int updateGameSgf(String guid, String collectionId, byte[] sgf, long size);

  GameRecord getGame(long rowId);

  int countGames();

  int insertSgf(String collectionId, byte[] sgf, long size);

  GameRecord findGame(long userId, String state);

  GameRecord createGame();

  GameRecord findGameByName(String state);

  int updateGame(long rowId, String guid, byte[] sgf, long size);
}
