/*
 * Holds one engine player's settings: name, enabled, verbose and analyze flags, level, depth and
 * engine type. The constructor sets level 1, depth 1, type 3 and an empty playerName.
 */
package unnamed;

public final class EngineOptions {
  public String name, playerName;
  public int engineType, level, depth;
  public boolean analyze, enabled, verbose;
  
  public EngineOptions(String engineName, boolean use, boolean useVerbose, boolean enableAnalyze, boolean autoDisable) {
    name = engineName;
    enabled = use;
    verbose = useVerbose;
    playerName = "";
    analyze = enableAnalyze;
    level = 1;
    depth = 1;
    engineType = 3;
  }
  
  /**
   * playerName is not copied, so the target keeps its own playerName.
   */
  public final void copyFrom(EngineOptions src) {
    name = src.name;
    enabled = src.enabled;
    verbose = src.verbose;
    level = src.level;
    depth = src.depth;
    engineType = src.engineType;
    analyze = src.analyze;
  }

  /**
   * Only the name TachiAI gets an id: engineType 0 to 2 is returned as is and any other type gives
   * 3. Every other name gives -1.
   */
  public final int getEngineId() {
    if (name.equals("TachiAI")) {
      if (engineType == 0) return 0;
      if (engineType == 1) return 1;
      if (engineType == 2) return 2;
      return 3;
    }
    return -1;
  }
}
