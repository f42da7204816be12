package daldario.atlas3ccl;

import daldario.config.ConfigReader;
import daldario.config.ConfigSource;
import daldario.log.JsonFormatter;
import daldario.log.LogFilter;
import daldario.log.LogFormatter;
import daldario.log.LogRecord;
import daldario.log.LogTarget;
import daldario.log.Logger;
import daldario.util.ArgumentChecks;
import daldario.atlas3ccl.protocol.AtlasMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * LogTargetAtlas sends logs to Atlas. Records written while no session is
 * available are kept in a bounded buffer and sent later.
 * 
 */
public class LogTargetAtlas extends LogTarget {
  
  /**
   * Null until an Atlas is set. closeTarget resets it to null, after which writes go to the
   * buffer.
   */
  private Atlas m_atlas;
  private final ArrayList<Item> m_queue;
  /**
   * Atomic so the limit can be read and set without the lock that guards m_queue.
   */
  private final AtomicInteger m_aiMaxQueue;

  /**
   * Constructor
   * 
   * @param cfg
   *          to configure LogTarget
   * @param strSectionName
   *          properties of this object
   * @throws IOException
   */
  public LogTargetAtlas(ConfigSource cfg, String strSectionName)
      throws IOException {
    super(cfg, strSectionName);
    m_atlas = null;
    m_queue = new ArrayList<Item>();
    // The limit defaults to 50 records when the section does not set max_buffer_count.
    int iMaxQueue = ConfigReader.getInt(cfg, strSectionName, "max_buffer_count", 50);
    m_aiMaxQueue = new AtomicInteger(iMaxQueue);
  }
  
  /**
   * Constructor
   * 
   * @param atlas
   * @param cfg
   * @param strSectionName
   * @throws IOException
   */
  public LogTargetAtlas(Atlas atlas, ConfigSource cfg, String strSectionName)
      throws IOException {
    super(cfg, strSectionName);
    m_atlas = atlas;
    m_queue = new ArrayList<Item>();
    int iMaxQueue = ConfigReader.getInt(cfg, strSectionName, "max_buffer_count", 50);
    m_aiMaxQueue = new AtomicInteger(iMaxQueue);
  }

  /**
   * Constructor
   * 
   * @param atlas
   * @param filter
   * @param formatter
   */
  public LogTargetAtlas(Atlas atlas, LogFilter filter, LogFormatter formatter) {
    super(filter, formatter);
    m_atlas = atlas;
    m_queue = new ArrayList<Item>();
    m_aiMaxQueue = new AtomicInteger(50);
  }
  
  /**
   * Defines the maximum number of log records kept in the queue
   * 
   * @param iMaxBufferCount
   */
  public void setMaxBufferCount(int iMaxBufferCount) {
    // The accepted range is 0 to 50000, and 0 drops every record written while disconnected.
    // Lowering the limit keeps records already queued and only stops new ones.
    ArgumentChecks.checkInRange(iMaxBufferCount, 0, 50000, "iMax");
    m_aiMaxQueue.set(iMaxBufferCount);
  }
  
  /**
   * Return the limit of the queue
   * 
   * @return
   */
  public int getMaxBufferCount() {
    return m_aiMaxQueue.get();
  }

  @Override
  protected void write(String str, LogRecord logRecord) throws IOException {
    Atlas atlas = getAtlas();
    
    // Connected means an Atlas is set and it currently has a session.
    boolean bConnected = (atlas != null && atlas.getSession() != null);
    
    if (bConnected == false) {
      //write into the queue
      synchronized (this) {
        // Records past the limit are dropped with a note on stderr rather than queued.
        if (m_queue.size() < m_aiMaxQueue.get()) { //max size
          m_queue.add(new Item(str, logRecord));
        }
        else {
          System.err
              .print("LogTargetAtlas -- buffer full. Log record skipped.");
        }
      }
      return;
    }
    
    // Older buffered records are drained before this one so they are sent ahead of it.
    if ( !isBufferEmpty() ) {
      processBuffer();
    }
    
    writeToAtlas(atlas, str, logRecord);
  } //--- write

  /**
   * 
   * @param atlas
   * @param logRecord
   */
  private void writeToAtlas(Atlas atlas, String str, LogRecord logRecord) {
    // A JsonFormatter supplies the record's field map; any other formatter sends the formatted
    // string under "log". Either way the map becomes the "payload" of a cmd.client_log message.
    Map<String, Object> linkedMap;
    LogFormatter formatter = getFormatter();
    if (formatter instanceof JsonFormatter) {
      JsonFormatter jsonFormatter = (JsonFormatter) formatter;
      linkedMap = jsonFormatter.toMap(logRecord);
    } else {
      linkedMap = new HashMap<String, Object>();
      linkedMap.put("log", str);
    }
    HashMap<String, Object> props = new HashMap<String, Object>();
    props.put("payload", linkedMap);
    AtlasMessage atlasMsg = atlas.createAtlasMessage("cmd.client_log", props);
    atlasMsg.setGuaranteedDelivery(false);
    atlas.enqueueMessage(atlasMsg);
  }
  
  private synchronized boolean isBufferEmpty() {
    return m_queue.isEmpty();
  }
  
  /**
   * Copies and clears under the lock, then sends outside it, so writers are not blocked while
   * messages are built. With no Atlas set, the buffer is left untouched.
   */
  private void processBuffer() {
    Atlas atlas = getAtlas();
    if (atlas != null) {
      List<Item> list = new ArrayList<Item>();
      //lock the buffer only to copy data
      synchronized (this) {
        list.addAll(m_queue);
        m_queue.clear();
      }
      //write
      for (Item item : list) {
        writeToAtlas(atlas, item.m_str, item.m_logRecord);
      }
    }
  }

  /**
   * Gets the Atlas to be used by the LogTarget
   * 
   * @return Atlas
   */
  public synchronized Atlas getAtlas() {
    return m_atlas;
  }

  /**
   * Sets the Atlas to be used by the LogTarget
   * 
   * @param atlas
   */
  public synchronized void setAtlas(Atlas atlas) {
    m_atlas = atlas;
  }

  @Override
  protected synchronized void closeTarget() {
    m_atlas = null;
  }

  /**
   * Points every LogTargetAtlas of the logger at the given Atlas and skips other targets. Passing
   * null detaches them, so later records are buffered.
   */
  public static void configureAllAtlasTargets(Logger logger, Atlas atlas) {
    ArgumentChecks.checkNotNull(logger, "logger");
    Iterator<LogTarget> iterator = logger.getTargets();
    while (iterator.hasNext()) {
      LogTarget target = iterator.next();
      if (target instanceof LogTargetAtlas) {
        ((LogTargetAtlas) target).setAtlas(atlas);
      }
    }
  }
  
  /*
   * Class to hold the buffer data
   */
  static class Item {
    
    final LogRecord m_logRecord;
    final String m_str;
    
    Item(String str, LogRecord logRecord) {
      m_logRecord = logRecord;
      m_str = str;
    }
    
  }
  
}
