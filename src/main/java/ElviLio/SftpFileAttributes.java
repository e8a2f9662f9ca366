/*
 * Holds one file's SFTP attributes as plain mutable values plus a flag word; SftpFiles converts
 * the extension map to and from name=value lines.
 */
package ElviLio;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes of a file as SFTP carries them; times are in seconds.
 * The flags say which attributes are set.
 */
public class SftpFileAttributes {

  /**
   * Each flag is a distinct bit, so flags combine with bitwise OR: SIZE | PERMISSIONS is 0x5.
   */
  public static final int SIZE = 0x1;
  public static final int PERMISSIONS = 0x4;
  public static final int ACCESS_TIME = 0x8;
  public static final int CREATION_TIME = 0x10;
  public static final int MODIFIED_TIME = 0x20;
  public static final int OWNER_GROUP = 0x80;
  public static final int BITS = 0x200;
  /**
   * This is the sign bit, so a flag word that holds it is negative; test with (flags & EXTENDED)
   * != 0, not with a comparison.
   */
  public static final int EXTENDED = 0x80000000;

  /**
   * No setter updates this word; a caller that sets a value must also OR in its bit.
   */
  private int flags;
  private long size;
  /**
   * Owner and group start as empty strings, not null.
   */
  private String owner = "";
  private String group = "";
  private int permissions;
  private long creationTime;
  private long accessTime;
  private long modifiedTime;
  private int attribBits;
  private int attribBitsValid;
  /**
   * Insertion-ordered, so extension lines come out in the order the pairs were added; the getter
   * hands out this live map.
   */
  private final Map<String, String> extensions = new LinkedHashMap<>();

  public int getFlags() { return flags; }

  public void setFlags( int flags ) { this.flags = flags; }

  public long getSize() { return size; }

  public void setSize( long size ) { this.size = size; }

  public String getOwner() { return owner; }

  public void setOwner( String owner ) { this.owner = owner; }

  public String getGroup() { return group; }

  public void setGroup( String group ) { this.group = group; }

  /**
   * Returns the POSIX mode: the permission bits and the file type bits.
   */
  public int getPermissions() { return permissions; }

  public void setPermissions( int permissions ) { this.permissions = permissions; }

  public long getCreationTime() { return creationTime; }

  public void setCreationTime( long creationTime ) { this.creationTime = creationTime; }

  public long getAccessTime() { return accessTime; }

  public void setAccessTime( long accessTime ) { this.accessTime = accessTime; }

  public long getModifiedTime() { return modifiedTime; }

  public void setModifiedTime( long modifiedTime ) { this.modifiedTime = modifiedTime; }

  public int getAttribBits() { return attribBits; }

  public void setAttribBits( int attribBits ) { this.attribBits = attribBits; }

  public int getAttribBitsValid() { return attribBitsValid; }

  public void setAttribBitsValid( int attribBitsValid ) { this.attribBitsValid = attribBitsValid; }

  /**
   * Returns the extension pairs, by name.
   */
  public Map<String, String> getExtensions() { return extensions; }
}
