/*
 * Creates, rotates and reads versioned root and work key files, and reads and writes text key
 * files under a home directory. Key generation writes a new record at the head of a copy of the
 * old file's records. Reading picks one fixed-length record by version, or the highest version,
 * unpacks its algorithm fields and derives a Key with PBKDF2. Work key material is decrypted with
 * the root key file first, so the root key file must exist before work keys are made or read. Text
 * files are resolved against a home directory fixed at class load and written in GBK, and a path
 * check walks each directory up to a file.
 */
package com.huawei.paas.encrypt.cbb.impl;

import com.huawei.paas.encrypt.cbb.CipherException;
import com.huawei.paas.encrypt.cbb.CipherManager;
import com.huawei.paas.encrypt.cbb.CipherUtil;
import com.huawei.paas.encrypt.cbb.Constants;
import com.huawei.paas.encrypt.cbb.KeyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * keymanager implement
 */
public class KeyManagerImpl {
    /**
     * The environment variable wins over the system property, and a trailing "/" is added. If
     * neither is set the value is null, and findPathByName then returns null for every name. It is
     * computed once at class initialization, so later changes to either source are not seen.
     */
    private static final String HOME_FILE_VALUE = 
    		isNotEmpty(System.getenv(Constants.HOME_FILE))? System.getenv(Constants.HOME_FILE) + "/" : 
    		  (isNotEmpty(System.getProperty(Constants.HOME_FILE)) ? System.getProperty(Constants.HOME_FILE)
    		                   + "/" : null );

	/**
	 * Maps a name-and-sequence pair to a Key; a plain HashMap, so concurrent use needs outside
	 * synchronization.
	 */
	private final static Map<MapKey, Key> KEY_MAP = new HashMap<MapKey, Key>();

	/**
	 * Size in bytes (16 KiB) of the buffer written when an existing file already holds 16 or more
	 * records.
	 */
	private final static int TEMP = 1024 * 16;

    private static final Logger LOG = LogManager.getLogger(KeyManagerImpl.class);

	/**
	 * Map key whose equality and hash both use name and sequence; name must be non-null because
	 * both methods dereference it.
	 */
	static class MapKey {

		private final String name;

		private final int sequence;

		/**
		 * -1 marks "not yet computed"; a real hash of -1 is just recomputed on each call, giving
		 * the same value.
		 */
		private int hash = -1;

		public MapKey(String word, int number) {
			this.name = word;
			this.sequence = number;
		}

		@Override
		public boolean equals(Object other) {
			if (other instanceof MapKey) {
				MapKey key = (MapKey) other;
				return this.name.equals(key.name)
						&& this.sequence == key.sequence;
			}
			return false;
		}

		@Override
		public int hashCode() {
			if (this.hash == -1) {
				// Example: name "a" (hashCode 97) with sequence 3 gives 100; keys equal under
				// equals always get the same sum.
				this.hash = this.name.hashCode() + this.sequence;
			}
			return this.hash;
		}
	}

	private KeyManagerImpl() {
	}

	/**
	 * newkey must not exist yet, and its parent directories are created if needed. With no
	 * original file a single key built from version argument 0 is written. Otherwise the version
	 * read from the start of the old buffer (its first record) is passed to generateNewRootKey,
	 * and the new record is placed ahead of the old ones.
	 */
	public static void generateRootKey(File original, File newkey)
			throws KeyException {
		checkNotExistFile(newkey);

		if (null == original) {
			byte[] key = KeyManagerUtil.generateNewRootKey(0);
			KeyManagerUtil.writeKeyFile(key, newkey);
			// Zeroes the raw key bytes once they are on disk so the material does not stay in the
			// heap.
			CipherUtil.clearArray(key);
		} else {
			checkExistFile(original);

			// 1.read old keys
			byte[] keys = KeyManagerUtil.readKeyFile(original);

			// The record count from checkKeys decides between plain prepending and the fixed 16
			// KiB layout below.
			int keyscount = KeyManagerUtil.checkKeys(keys);

			// 2. generate new key
			int ver = KeyManagerUtil.getKeyVersionInt(keys);
			byte[] key = KeyManagerUtil.generateNewRootKey(ver);

			byte[] result;
			// 3. verify key count
			if (keyscount < 16) {
				// 4.1 append key to head
				result = new byte[key.length + keys.length];
				// New record at offset 0, then every old record after it. With record length L and
				// 3 old records, the result is 4L bytes.
				System.arraycopy(key, 0, result, 0, key.length);
				System.arraycopy(keys, 0, result, key.length, keys.length);

				// 5. store keys
				KeyManagerUtil.writeKeyFile(result, newkey);
				CipherUtil.clearArray(result);
			} else {
				// 4. delete the earliest key

				// 4.1 append new key to the first
				result = new byte[TEMP];
				// Bytes 0..L hold the new record. The next copy moves keys.length - 2L old bytes
				// to offset L, and the last copy moves the final L bytes of a 16 KiB span from
				// keys into the same place in result.
				System.arraycopy(key, 0, result, 0, key.length);
				// the next key
				System.arraycopy(keys, 0, result, key.length, keys.length - key.length * 2);
				// append last key to result
				System.arraycopy(keys, result.length - key.length, result,
						result.length - key.length, key.length);

				// 5. store keys
				KeyManagerUtil.writeKeyFile(result, newkey);
				CipherUtil.clearArray(result);
			}
			// Both the old buffer and the new record are zeroed on this path; result was already
			// cleared inside the branch.
			CipherUtil.clearArray(keys);
			CipherUtil.clearArray(key);
		}
	}

	/**
	 * Same layout rules as generateRootKey, but rootKey must exist and is passed to
	 * generateNewWorkKey. readWorkKey later decrypts the stored material with that same root key
	 * file.
	 */
	public static void generateWorkKey(File rootKey, File original, File newkey)
			throws KeyException {
		checkExistFile(rootKey);
		checkNotExistFile(newkey);

		try {
			if (null == original) {
				byte[] key = KeyManagerUtil.generateNewWorkKey(0, rootKey);
				KeyManagerUtil.writeKeyFile(key, newkey);
			} else {
				checkExistFile(original);
				// 1.read old keys
				byte[] keys = KeyManagerUtil.readKeyFile(original);

				int keyscount = KeyManagerUtil.checkKeys(keys);

				// 2. generate new key
				int ver = KeyManagerUtil.getKeyVersionInt(keys);
				byte[] key = KeyManagerUtil.generateNewWorkKey(ver,
						rootKey);

				byte[] result;
				// 3. verify key count
				if (keyscount < 16) {
					// 4.1 append key to head
					result = new byte[key.length + keys.length];
					System.arraycopy(key, 0, result, 0, key.length);
					System.arraycopy(keys, 0, result, key.length, keys.length);

					// 5. store keys
					KeyManagerUtil.writeKeyFile(result, newkey);
				} else {
					// 4. delete the earliest key

					// 4.1 append new key to the first
					result = new byte[TEMP];
					// the latest key
					System.arraycopy(key, 0, result, 0, key.length);
					// the next key
					System.arraycopy(keys, 0, result, key.length, keys.length - key.length * 2);
					// append last key to result
					System.arraycopy(keys, result.length - key.length, result,
							result.length - key.length, key.length);

					// 5. store keys
					KeyManagerUtil.writeKeyFile(result, newkey);
				}

			}
		} catch (CipherException e) {
			// Only the message of the CipherException is kept; its cause is not chained.
			throw new KeyException("encrypt work fail : " + e.getMessage());
		}

	}

	public static Key readRootKey(File rootKey, int version)
			throws KeyException {
		// Version 0 selects the highest version in the file; any other value must match a record
		// exactly.
		return generateKey(readKey(rootKey, version), true, rootKey);
	}

	public static Key readWorkKey(File rootKey, File workKey, int version)
			throws KeyException {
		// The record comes from workKey, while rootKey is used only to decrypt its material inside
		// generateKey.
		return generateKey(readKey(workKey, version), false, rootKey);
	}

	public static int getLatestVersion(File keyfile) throws KeyException {
		// readKey with version 0 returns the highest-version record, so this returns that record's
		// version.
		byte[] key = readKey(keyfile, 0);
		return KeyManagerUtil.getKeyVersionInt(key);
	}

	/**
	 * The file is treated as consecutive records of KEYLEN_TOTAL bytes each. A nonzero version
	 * returns the first record carrying it. Version 0 scans all records and keeps the highest.
	 */
	private static byte[] readKey(File keyfile, int version)
			throws KeyException {
		byte[] keys = KeyManagerUtil.readKeyFile(keyfile);

		int keysCount = KeyManagerUtil.checkKeys(keys);

		// max starts at -1, so staying at -1 means either no record was found or no version
		// matched; both end in the exception below.
		int max = -1, index = -1;
		// One buffer is reused for every record, so the value returned at the match holds exactly
		// that record.
		byte[] key = new byte[KeyManagerUtil.KEYLEN_TOTAL];
		// 2. find key
		for (int i = 0; i < keysCount; i++) {
			System.arraycopy(keys, i * KeyManagerUtil.KEYLEN_TOTAL, key, 0,
					KeyManagerUtil.KEYLEN_TOTAL);

			int number = KeyManagerUtil.getKeyVersionInt(key);

			if (version == 0) {
				if (number > max) {
					max = number;
					index = i;
				}
			} else {
				if (number == version) {
					return key;
				}
			}
		}
		if (max != -1) {
			// The scan overwrote the buffer, so the winning record is copied again. Example:
			// versions 3, 5, 4 give index 1, which copies bytes KEYLEN_TOTAL to 2*KEYLEN_TOTAL.
			System.arraycopy(keys, index * KeyManagerUtil.KEYLEN_TOTAL, key, 0,
					KeyManagerUtil.KEYLEN_TOTAL);
			return key;
		}

		throw new KeyException("invalid version param.");
	}

	private static void checkExistFile(File file) throws KeyException {
		if (!file.exists()) {
			throw new KeyException("file not exists :" + file.getName());
		}
	}

	/**
	 * Besides rejecting an existing file, this creates missing parent directories as a side effect
	 * and throws if mkdirs fails.
	 */
	private static void checkNotExistFile(File newkey) throws KeyException {
		if (newkey.exists()) {
			throw new KeyException("file already exists :" + newkey.getName());
		}
		File newkeyParent = newkey.getParentFile();
		if (null != newkeyParent && !newkeyParent.exists()) {
			if (!newkeyParent.mkdirs()) {
				throw new KeyException(
						"Can not create directory for file." + newkey.getName());
			}
		}
	}

	/**
	 * Unpacks one record: a 4-byte algorithm id at KEYLEN_ALGLEN_START, the iteration count at 12,
	 * the derived key length at 16, a 32-byte salt at 20, and the material length at
	 * KEYLEN_KEYLEN_START followed by the material. The material is unwrapped before PBKDF2 runs
	 * with the salt, iteration count and length taken from the record.
	 */
	private static Key generateKey(byte[] key, boolean isRoot, File rootkey)
			throws KeyException {
		try {
			// 3. get info from key
			byte[] algName = new byte[4];
			System.arraycopy(key, KeyManagerUtil.KEYLEN_ALGLEN_START, algName,
					0, 4);
			byte[] algIteration = new byte[4];
			System.arraycopy(key, 12,
					algIteration, 0, 4);
			byte[] algKeylen = new byte[4];
			System.arraycopy(key, 16,
					algKeylen, 0, 4);
			byte[] algSalt = new byte[32];
			System.arraycopy(key, 20, algSalt,
					0, 32);
			byte[] keymaterialLen = new byte[4];
			System.arraycopy(key, KeyManagerUtil.KEYLEN_KEYLEN_START,
					keymaterialLen, 0, 4);
			int keymaterialLenInt = KeyManagerUtil
					.bytesToInt(keymaterialLen);
			// A negative stored length raises NegativeArraySizeException, and a length past the
			// buffer raises ArrayIndexOutOfBoundsException; neither is turned into KeyException.
			byte[] keymaterial = new byte[keymaterialLenInt];
			System.arraycopy(key, KeyManagerUtil.KEYLEN_KEYMATIRIAL_START,
					keymaterial, 0, keymaterial.length);

			if (isRoot) {
				// Root material goes through Root.root; work material (else branch) is decrypted
				// with the root key file.
				keymaterial = Root.root(keymaterial);
			} else {
				CipherManager cm = CipherManager.getInstance();
				keymaterial = cm.decrypt(keymaterial,
						rootkey);
			}

			// 4. generate key
			int algIterationInt = KeyManagerUtil.bytesToInt(algIteration);
			int algKeylenInt = KeyManagerUtil.bytesToInt(algKeylen);
			int algNameInt = KeyManagerUtil.bytesToInt(algName);

			// 2 = PBKDF2WithHmacSHA256, 1 = PBKDF2WithHmacSHA1
			if (algNameInt == 2) {
				return PBKDF2WithHmacSHA256.generateKey(keymaterial, algSalt,
						algIterationInt, algKeylenInt);
			} else if (algNameInt == 1) {
				return PBKDF2WithHmacSHA1.generateKey(keymaterial, algSalt,
						algIterationInt, algKeylenInt);
			} else {
				throw new KeyException(
						"Not supported key gen algorithm : " + algNameInt);
			}
		} catch (CipherException e) {
			// Cipher failures during decryption or derivation come out as KeyException carrying
			// only the message.
			throw new KeyException(e.getMessage());
		}
	}

    /**
     * find file path
     * @param propertiesName name of properties file
     * @return file complete name
     */
    public static String findPathByName(String propertiesName) {
        // Returns null for a null or empty name, or when no home directory is configured.
        if(isEmpty(propertiesName)) {
            LOG.info("findPathByName method parameter is empty");
            return null;
        }
        // Example: home "/opt/app/" and name "root.key" give "/opt/app/root.key".
        String path = HOME_FILE_VALUE == null ? null : HOME_FILE_VALUE + propertiesName;
        if(isEmpty(path)) {
            LOG.info("find file path is null");
            return null;
        }
        File tempFile = new File(path);
        // Rejects only a file that exists and is neither readable nor writable. A missing file, or
        // one that is readable but not writable, still returns the path.
        if(null != tempFile && tempFile.exists() && (!tempFile.canWrite()) && (!tempFile.canRead())) {
            LOG.info("no right to read and write file");
            return null;
        }
        return path;
    }

    /**
     * check key file paths are not empty
     * @param rootKeyPath file name of root key
     * @param workKeyPath file name of work key
     * @throws KeyException has exception when a path is empty
     */
    public static void checkPath(String rootKeyPath, String workKeyPath) throws KeyException {
        if(isEmpty(rootKeyPath)) {
            throw new KeyException("can not find root key file path");
        }
        if(isEmpty(workKeyPath)) {
            throw new KeyException("can not find work key file path");
        }
    }

    /**
     * judge the CharSequence is null or its length is zero
     * @param cs input param
     * @return return true if null or the length is zero
     */
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * judge the input is empty or not
     * @param cs resource
     * @return empty return false otherwise true
     */
    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    /**
     * create key file
     * @param fileName file name
     * @param content file content
     * @return true is create key file successfully otherwise false
     * @throws KeyException key file can not be written
     */
    public static boolean createKeyFile(String fileName, String content) throws KeyException {
        // Steps: validate arguments, resolve the path, require CipherUtil.isSecurePath, refuse
        // non-regular files, delete any existing file, write the content as GBK, then hand off to
        // checkAndWriteFile.
        boolean flag = false;
        if (fileNameIsNullOrContentIsNull(fileName, content)) {
            LOG.info("KeyManagerImpl createKeyFile error, error message: the method parameter is empty");
            return false;
        }

        String path = findPathByName(fileName);
        // Boolean.FALSE is unboxed to false for the boolean return.
        if(null == path || !CipherUtil.isSecurePath(path)){ 
            return Boolean.FALSE;
        }
        File file = new File(path);
        
        //check file is ordinary file
        Path filePath = file.toPath();
        BasicFileAttributes attr = null;
        try {
            // NOFOLLOW_LINKS makes a symbolic link report as not regular, so a link at the path is
            // refused.
            attr = Files.readAttributes(filePath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if(!attr.isRegularFile()) {
                LOG.info("Not a regular file");
                return flag;
            }
        } catch (IOException e1) {
            // When the file does not exist yet, readAttributes throws, the error is logged and
            // creation continues.
            LOG.info("Check file isRegularFile error: {}", e1);
        }
        
        FileOutputStream fileOutputStream = null;
        try {
            // An existing file is removed first; a failed delete returns false without writing.
            if(!deleteFile(file)) {
                return Boolean.FALSE;
            }
            fileOutputStream = new FileOutputStream(file);
            // GBK matches the decoding used by readKeyFile, so content round-trips between the
            // two.
            fileOutputStream.write(content.getBytes("GBK"));
            flag = true;
        } catch (FileNotFoundException e) {
            LOG.info("find file failed.file: {}", file.getName());
        } catch (UnsupportedEncodingException ex) {
            LOG.info(ex);
        } catch (IOException ex) {
            LOG.info(ex);
        } finally {
            closeFileOutputStream(fileOutputStream);
        }
        // Runs after the stream is closed and whatever flag holds. It deletes and rewrites the
        // file with the same content, and a KeyException from it reaches the caller instead of a
        // boolean result.
        checkAndWriteFile(fileName, content);
        return flag;
    }

    private static void closeFileOutputStream(FileOutputStream fileOutputStream) {
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
                fileOutputStream = null;
            } catch (IOException e) {
                LOG.info("write key file fail : {}", e);
            }
        }
    }
    
    /**
     * A file that does not exist counts as deleted and returns true.
     */
    private static boolean deleteFile(File file) {
        if(file.exists()){
            try {
                if(!file.delete()){
                    LOG.info("Fail to delete file .");
                    return Boolean.FALSE;
                }
            }catch(Exception e) {
                LOG.info("Fail to delete file .");
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    private static boolean fileNameIsNullOrContentIsNull(String fileName, String content) {
        // True when either argument is null or has length zero.
        return null == fileName || 0 == fileName.length() || null == content || 0 == content.length();
    }

    /**
     * read key file
     * @param fileName file name
     * @return file content
     * @throws KeyException file name is empty or its path is not found
     */
    public static String readKeyFile(String fileName) throws KeyException {
        // Reads the resolved file as GBK in 30-char chunks and drops every '\r', so CRLF line
        // endings come back as LF. If the path resolves but the file cannot be opened, the error
        // is logged and an empty string is returned.
        if(null != fileName && 0 != fileName.length()) {
            Reader readers = null;
            StringBuilder strResult = new StringBuilder();
            String filePath = findPathByName(fileName);
            // A null path, from an empty home directory or a rejected file, is reported as an
            // exception rather than an empty string.
            if (null == filePath) {
                throw new KeyException("can not find key file path");
            }
            try{
                char[] tempchar = new char[30];    
                int charLen = 0;    
                readers = new InputStreamReader(new FileInputStream(filePath), "GBK");
                while ((charLen = readers.read(tempchar)) != -1) {
                    for (int i = 0; i < charLen; i++) {
                        if (tempchar[i] != '\r') {
                            strResult.append(tempchar[i]);
                        }
                    }
                }                
            } catch (FileNotFoundException e) {
                LOG.info("Failed to find file: {}", fileName);
            } catch (IOException e) {
                LOG.info(e);
            } finally {
                if(null != readers) {
                    try {
                        readers.close();
                    } catch (IOException ex) {
                        LOG.info(ex);
                    }
                }
            }
           return strResult.toString();
        } else {
            throw new KeyException("read key file fail, error message : the method parameter is empty");
        }        
    }

    /**
     * check file and write
     * @param fileName file name
     * @param content file content
     * @throws KeyException no right to write key file
     */
    protected static void checkAndWriteFile(String fileName, String content) throws KeyException {
        FileOutputStream fileOutputStream = null;
        try {
        	// If findPathByName returns null, new File throws NullPointerException, which none of
        	// the catch blocks below handle.
        	String path = findPathByName(fileName);
            File file = new File(path);
            // File.canWrite is false for a file that does not exist, so only an existing, writable
            // file gets rewritten; any other case throws KeyException.
            if (null != file && file.canWrite()) {
                if (file.exists()) {
                    try {
                        // A failed delete returns quietly, leaving the old content in place.
                        if (!file.delete()) {
                            LOG.info("Fail to delete file .");
                            return;
                        }
                    } catch (Exception e) {
                        LOG.info("Fail to delete file .");
                        return;
                    }
                }
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(content.getBytes("GBK"));
            } else {
                throw new KeyException("not right to write key file");
            }
        } catch (KeyException e) {
            LOG.info("write key file fail : {}", e);
            // The KeyException from this method is logged and thrown again with its text added to
            // a new message.
            throw new KeyException("write key file fail :" + e);
        } catch (FileNotFoundException e) {
            LOG.info("Failed to find file: {}", fileName);
        } catch (UnsupportedEncodingException e) {
            LOG.info(e);
        } catch (IOException e) {
            LOG.info(e);
        } finally {
            if(fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    LOG.info(e);
                }
            }
        }
    }
    
    /**
     * check file is in secure directory
     * @param file file Path
     * @return true is file in secure directory otherwise false
     */
    public static boolean isInSecureDir(Path file) {
        // Starts with no known user and allows 5 symbolic links to be followed in total.
        return isInSecureDir(file, null, 5);
    }

    /**
     * Every prefix of the absolute path must pass dirNotSecure. Symbolic links are followed
     * recursively, using up one unit of symlinkCount each time, and the path fails once the count
     * reaches zero.
     */
    private static boolean isInSecureDir(Path filePath, UserPrincipal userPrincipal,
            int symlinkCount) {
        if(null == filePath) {
            LOG.info("filePath is empty");
            return false;
        }
        
        // A path with no root component, such as a relative path, returns false here.
        Path fileRootPath = filePath.getRoot();
        if(null == fileRootPath) {
            LOG.info("fileRootPath is empty");
            return false;
        }
        if (!filePath.isAbsolute()) {
            filePath = filePath.toAbsolutePath();
        }
        if (symlinkCount <= 0) {
            return false;
        }
        Path tempPath = Paths.get(fileRootPath.toString());
        if(null == tempPath) {
            return false;
        }
        FileSystem fileSys = tempPath.getFileSystem();
        UserPrincipal rootUser = null;
        UserPrincipalLookupService userPrincipalService = fileSys.getUserPrincipalLookupService();
        try {
            // Failing to look up "root" or the user named by the user.name property returns false.
            // The user is looked up only on the first call, and recursive calls reuse it.
            rootUser = userPrincipalService.lookupPrincipalByName("root");
            if (userPrincipal == null) {
                userPrincipal = userPrincipalService.lookupPrincipalByName(System.getProperty(
                        "user.name"));
            }
            if (rootUser == null || userPrincipal == null) {
                return false;
            }
        } catch (IOException x) {
            return false;
        }
        if(null == filePath.getRoot()) {
            LOG.info("mothod isInSecureDir fileRootPath is empty");
            return false;
        }
        Path partPath;
        // filePath name start from one .
        for (int i = 1; i <= filePath.getNameCount(); i++) {
            partPath = Paths.get(filePath.getRoot().toString(),
                    filePath.subpath(0, i).toString());
            try {
                // dirNotSecure returns true when the component passes, so false here fails the
                // whole path.
                if(!dirNotSecure(partPath, userPrincipal, symlinkCount, rootUser)){
                    return false;
                }
            } catch (IOException ex) {
                // An IOException, for example from a component that does not exist, makes the path
                // fail.
                LOG.error(ex);
                return false;
            }
        }
        return true;
    }

	private static boolean dirNotSecure(Path partPath, UserPrincipal userPrincipal, int symlinkCount,
			UserPrincipal root) throws IOException {
		// A link is judged by its target. A relative target has no root, so the recursive call
		// returns false for it.
		if (Files.isSymbolicLink(partPath)) {
		    if (!isInSecureDir(Files.readSymbolicLink(partPath),
		            userPrincipal, symlinkCount - 1)) {
		        return false;
		    }
		} else {
		    UserPrincipal pathOwner = Files.getOwner(partPath);
		    // Each non-link component must be owned by the current user or by root.
		    if (!userPrincipal.equals(pathOwner) && !root.equals(pathOwner)) {
		        return false;
		    }
		    PosixFileAttributes attribute = Files.readAttributes(partPath,
		            PosixFileAttributes.class);
		    Set<PosixFilePermission> permissions = attribute.permissions();
		    // A group or others write bit fails the component; for example mode 0775 fails and
		    // 0755 passes.
		    if (permissions.contains(PosixFilePermission.OTHERS_WRITE) || 
		            permissions.contains(PosixFilePermission.GROUP_WRITE)) {
		        return false;
		    }
		}
		return true;
	}
}
