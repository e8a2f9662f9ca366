package ElviLio;

/**
 * Utility functions for mapping OIDs to algorithm names.
 */
class OidMappings {


  /**
   * Try to map a hash OID to a hash algorithm name.
   * @param oid the hash algorithm OID
   * 
   * @return the name of the hash algorithm, or empty string if
   *     there is not a mapping for the given OID.
   */
  public static String tryHashNameFromOid(String oid) {
    // Unknown OIDs and a null OID both end up here and yield an empty string.
    try {
      return hashNameFromOid(oid);
    } catch (Exception ex) {
    }
    return "";
  }
  
  /**
   * Map a hash OID to a hash algorithm name.
   * @param oid the hash algorithm OID
   * 
   * @return the name of the hash algorithm
   */
  public static String hashNameFromOid(String oid) {
    // Matching is exact and case-sensitive. Both digest OIDs and the matching RSA signature OIDs
    // map to the same hash name.
    if (oid.equals("1.2.840.113549.2.5")) {
      return "md5";
      
    } else if (oid.equals("1.3.14.3.2.26")
        || oid.equals("1.2.840.113549.1.1.5")) {
      return "sha1";
      
    } else if (oid.equals("2.16.840.1.101.3.4.2.1")
        || oid.equals("1.2.840.113549.1.1.11")
        || oid.equals("2.16.840.1.101.3.4.3.2")) {
      return "sha256";
      
    } else if (oid.equals("2.16.840.1.101.3.4.2.2")
        || oid.equals("1.2.840.113549.1.1.12")) {
      return "sha384";
      
    } else if (oid.equals("2.16.840.1.101.3.4.2.3")
        || oid.equals("1.2.840.113549.1.1.13")) {
      return "sha512";
      
    } else if (oid.equals("2.16.840.1.101.3.4.2.4")
        || oid.equals("1.2.840.113549.1.1.14")) {
      return "sha224";
    }
    
    throw new ValueException(508,
        "Unknown hash oid:" + oid);
  }
  
  /**
   * Map a hash name to its OID.
   * @param name the hash algorithm name
   * @return the OID of the hash algorithm
   */
  public static String oidFromHashName(String name) {
    // Names match case-insensitively, with or without a hyphen, e.g. "SHA-256" and "sha256". Only
    // the digest OID is returned, so a signature OID fed to hashNameFromOid comes back as the
    // digest OID, not the original.
    if (name.equalsIgnoreCase("md5")) {
      return "1.2.840.113549.2.5";
    } else if (name.equalsIgnoreCase("sha1")
        || name.equalsIgnoreCase("sha-1")) {
      return "1.3.14.3.2.26";
            
    } else if (name.equalsIgnoreCase("sha256")
        || name.equalsIgnoreCase("sha-256")) {
      return "2.16.840.1.101.3.4.2.1";
      
    } else if (name.equalsIgnoreCase("sha384")
        || name.equalsIgnoreCase("sha-384")) {
      return "2.16.840.1.101.3.4.2.2";
      
    } else if (name.equalsIgnoreCase("sha512")
        || name.equalsIgnoreCase("sha-512")) {
      return "2.16.840.1.101.3.4.2.3";
      
    } else if (name.equalsIgnoreCase("sha224")
        || name.equalsIgnoreCase("sha-224")) {
      return "2.16.840.1.101.3.4.2.4";
    }
    
    throw new ValueException(508,
        "Unknown hash oid:" + name);
  }
  
  /**
   * Get the key encryption algorithm from the key algorithm OID.
   */
  public static String keyEncryptionFromOid(String oid) {
    // Every other OID, including an unknown one, gets PKCS#1 v1.5; a null OID throws
    // NullPointerException.
    if (oid.equals("1.2.840.113549.1.1.7")) {
      return "RSAES-OAEP";
    }
    return "RSAES-PKCS1-v1_5";
  }
  
  /**
   * Get the signature scheme from the key algorithm OID.
   * @param oid the key algorithm OID
   * @return the signature scheme
   */
  public static String signatureSchemeFromOid(String oid) {
    // Every other OID, including an unknown one, gets PKCS#1 v1.5.
    if (oid.equals("1.2.840.113549.1.1.10")) {
      return "RSASSA-PSS";
    }
    return "RSASSA-PKCS1-v1_5";
  }
  
  /**
   * Get the necessary cipher block key size, in bits, from a encryption algorithm OID.
   * @param oid OID of encryption algorithm
   * @return the necessary key size in bits for the encryption algorithm, or -1 if not known
   */
  public static int cipherKeyBitsFromOid(String oid) {
    // Sizes are in bits, e.g. 128 bits is a 16-byte key. Callers must check for -1 before using
    // the value as a length.
    if (oid.equals("1.2.840.113549.3.2")
        || oid.equals("1.2.840.113549.3.4")
        || oid.equals("2.16.840.1.101.3.4.1.2")) {
      return 128;
      
    } else if (oid.equals("1.2.840.113549.3.7")
        || oid.equals("2.16.840.1.101.3.4.1.22")) {
      return 192;
      
    } else if (oid.equals("2.16.840.1.101.3.4.1.42")) {
      return 256;
      
    } else if(oid.equals("1.3.14.3.2.7")) {
      return 64;
    }
    
    // Unknown algorithm
    return -1;
  }
  
}
