package unnamed;

import obmevex.Obmevex;

import java.util.Vector;

/**
 * Stores settings for game playing agents.
 * Each agent slot has a descriptor that tells what agent type it is; see setAgentType.
 *
 */
public final class AgentSettings{

	/** Preset descriptors for each agent type. */
	private static EngineOptions[] presets={
			new EngineOptions("Human", true, true, false, false),
			new EngineOptions("TachiAI", true, true, true,false),
			new EngineOptions("Fibs",false,true,false, false)
	};
	/** Part of the readiness check in isReady. */
	private boolean ready;
	public boolean jacoby;
	public boolean crawfordRule;
	public boolean verbose;
	public boolean nackgammon;
	public boolean egyptian;
	/** Match length, below 1 for money play; changes are passed to the listeners. */
	public int matchLength;
	public boolean visible;
	/** Notified when the match length changes. */
	private transient Vector listeners;
	private transient int startScore1;
	private transient int startScore2;
	public transient boolean crawford;
	/**
	 * The agent descriptors are stored here.
	 */
	private EngineOptions[] agentSlots;
	public AgentSettings(){
		listeners=new Vector(4,4);
		agentSlots=new EngineOptions[2];
		agentSlots[0]=new EngineOptions("Human", true, true, false, false);
		// do not forget to update this when the theme is updated
		agentSlots[0].playerName=Localizer.translate(Obmevex.getTheme().firstSideName);
		agentSlots[1]=new EngineOptions("Human", true, true, false, false);
		agentSlots[1].playerName=Localizer.translate(Obmevex.getTheme().secondSideName);
		ready=true;
		jacoby=false;
		crawfordRule=true;
		verbose=false;
		visible=true;
		nackgammon=false;
		egyptian=false;
	}
	private static int toIndex(int type) {
		switch(type){
			// Slot -1 maps to index 0 and slot 1 maps to index 1; any other value throws.
			case -1:
				return 0;
			case 1:
				return 1;
		}
		throw new IllegalArgumentException("type must be Board.RED or GREEN; it was:"+type);
	}
	/**
	 * @return <code>true</code> if ready and both agent descriptors have their flag set
	 */
	public final boolean isReady(){
		// Readiness needs the own flag and the verbose flag on both agent descriptors.
		if(ready && agentSlots[0].verbose && agentSlots[1].verbose)
			return true;
		return false;
	}
	/**
	 * @return <code>true</code> in match play, with a match length of at least 1
	 */
	public final boolean isMatchPlay(){
		if(matchLength>=1)
			return true;
		else
			return false;
	}
	/**
	 * Sets the match length and notifies the listeners.
	 * 
	 * @param matchLength
	 */
	public final void setMatchLength(int matchLength){
		this.matchLength=matchLength;
		// Listeners are notified even when the value did not change.
		notifyListeners((byte)6);
	}
	/**
	 * 
	 * @param eventId the event; 6 is a match length change.
	 */
	private void notifyListeners(byte eventId){
		// Listeners are called in the order they were added, and each must be a Game.
		for(int i=0;i<listeners.size();i++){
			Game listener=((Game)listeners.elementAt(i));
			switch(eventId){
				case 6:
					listener.setMatchLength(matchLength);
					break;
			}
		}
	}
	public final void addListener(Game l){
		listeners.addElement(l);
	}
	public final void removeListener(Game l){
		listeners.removeElement(l);
	}
	/**
	 * Sets an agent by description.
	 * 
	 * @param agentSlot the agent slot
	 * @param name the name of the agent; defines both engineId and engine parameters.
	 */
	public final void setAgentType(int agentSlot,String name){
		int id=toIndex(agentSlot);
		if(name.equals("Human")) // human input
			agentSlots[id].copyFrom(presets[0]);
		else if(name.equals("TachiAI")) // engine input
			agentSlots[id].copyFrom(presets[1]);
		else if(name.equals("Fibs")) // fibs input
			agentSlots[id].copyFrom(presets[2]);
		else{ // use default presets, which default to human input
			// Unknown names fall back to the human preset and are logged, without throwing.
			agentSlots[id].copyFrom(presets[0]);
			Log.log(3,"setAgentType: type not recognized:"+name);
		}
	}
	public final void setAgentName(int agentId,String name){
		agentSlots[toIndex(agentId)].playerName=name;
	}
	public final String getAgentName(int agentId){
		return agentSlots[toIndex(agentId)].playerName;
	}
	/**
	 * @param type the agent slot
	 * @param game the listener passed to the engine agent
	 * @return a new agent
	 */
	public final PlayerBase createAgent(int type,Game game){
		int id=toIndex(type);
		EngineOptions ad=agentSlots[id];
		PlayerBase agent=null;
		if (ad.name.equals("Human")) {
			// The note, which the constructor sets to the translated player name, becomes the
			// agent's name.
			agent = new BackgammonGame(ad.playerName);
		}else if (ad.name.equals("TachiAI")) {
			NetPlayer e=new NetPlayer(ad.playerName,game,ad.getEngineId());
			e.setCubeMode(ad.level);
			e.setDepth(ad.depth);
			agent=e;
		} else if (ad.name.equals("Fibs")) {
			agent = new FibsAgent(ad.playerName);
		}else
			throw new RuntimeException("illegal AgentDescriptor-type:"+ad.name);
		return agent;
	}
	/**
	 * Returns the start score of side -1, else that of side 1.
	 * @param direction the side
	 * @return the start score
	 */
	public final int getStartScore(int direction) {
		// Any direction other than -1 returns side 1's score.
		if(direction==-1)
			return startScore1;
		else
			return startScore2;
	}
}
