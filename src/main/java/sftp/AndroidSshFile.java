/*
 * Exposes one Android storage location as an SSH server file, backed by a java.io.File or, for
 * paths outside the primary external storage directory, by a Storage Access Framework
 * DocumentFile. The document and its parent document are looked up lazily through
 * StorageItem.findDocument and cached on the instance. When several storage volumes are
 * configured, a virtual root instance stands for "/" and lists one child per volume. Create,
 * write, delete, mkdir and move first apply the outside-storage test and use documents where it
 * holds, otherwise plain File calls. Timestamps are set through NIO where possible, else by a
 * delayed background thread that runs touch commands.
 */
package sftp;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.OsConstants;
import android.util.Pair;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import androidx.documentfile.provider.DocumentFile;

import storage.ConnectionProfile;
import storage.StorageItem;

import util.AndroidVersion;
import util.CommandExecutor;
import util.PreferenceHelper;

import logging.LogFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.sshd.common.file.SshFile;
import org.apache.sshd.common.util.IoUtils;

import filesystem.AbstractSshFile;

public class AndroidSshFile extends AbstractSshFile implements SshFile
{

	/**
	 * Pairs of touch command template and SimpleDateFormat pattern; the timestamp thread tries
	 * them in list order, putting the formatted date in place of %s, so the order of adds decides
	 * which syntax is tried first.
	 */
	public static final List<Pair<String, String>> touchFormats = new ArrayList<>();

	static
	{
		touchFormats.add(new Pair<>("touch -d '%s'", "yyyy-MM-dd'T'HH:mm:ss"));
		touchFormats.add(new Pair<>("touch -a -m -t %s", "yyyyMMddHHmm.ss"));
		touchFormats.add(new Pair<>("touch -a -m -t %s", "yyyyMMdd.HHmmss"));
		touchFormats.add(new Pair<>("touch -a -m -t %s", "yyyyMMddHHmm"));
		touchFormats.add(new Pair<>("touch -a -m -t %s", "yyyyMMdd.HHmm"));
	}

	/**
	 * Each constructor sets this logger to ERROR, so the many debug calls in this class print
	 * nothing unless the level is changed elsewhere.
	 */
	private final Logger log = LogFactory.getLogger(this.getClass().getSimpleName());
	private Context context;
	private ConnectionProfile userInfo;
	private File file;
	private String path;

	/**
	 * Filled by parentDocumentFile on first successful lookup; documentFile may come from the
	 * constructor, be resolved lazily, or be set by create, createOutputStream, move and
	 * moveEntry.
	 */
	private DocumentFile parentDocument = null;
	private DocumentFile documentFile;
	/**
	 * Only the first constructor sets this, and there file stays null, so every method that
	 * touches file checks virtualRoot first.
	 */
	private boolean virtualRoot = false;
	private List<StorageItem> storageVolumes;

	private TimestampUpdater timestampThread = null;

	/**
	 * Builds the virtual root, with no File and no document; getParentFile passes "/" as
	 * virtualPath.
	 */
	AndroidSshFile(Context context, ConnectionProfile userInfo, String virtualPath, List<StorageItem> storageVolumes)
	{
		this.log.setLevel(Level.ERROR);
		this.context = context;
		this.userInfo = userInfo;
		this.path = virtualPath;
		this.virtualRoot = true;
		this.storageVolumes = storageVolumes;
	}

	/**
	 * documentFile may be null and is then resolved on demand; path is the virtual SFTP path, file
	 * the real location, and moveEntry passes a null path for the destinations it builds.
	 */
	AndroidSshFile(Context context, ConnectionProfile userInfo, DocumentFile documentFile, File file, String path,
		List<StorageItem> storageVolumes)
	{
		this.log.setLevel(Level.ERROR);
		this.context = context;
		this.userInfo = userInfo;
		this.documentFile = documentFile;
		this.file = file;
		this.path = path;
		this.storageVolumes = storageVolumes;
	}

	private void resolveDocumentFile()
	{
		// Looks up only when outside external storage and nothing is cached; a failed lookup
		// leaves null, so the next call tries again.
		if(isOutsideExternalStorage() && null == this.documentFile)
		{
			this.documentFile = StorageItem.findDocument(this.context, this.storageVolumes, this.path);
		}
	}

	private DocumentFile parentDocumentFile()
	{
		if(null == this.parentDocument)
		{
			// The parent path is everything before the last slash of the virtual path, e.g.
			// "/vol/Music/a.mp3" gives "/vol/Music"; a null result is not cached and is looked up
			// again next time.
			String parentPath = this.path.substring(0, this.path.lastIndexOf("/"));
			this.parentDocument = StorageItem.findDocument(this.context, this.storageVolumes, parentPath);
		}
		return this.parentDocument;
	}

	private boolean isOutsideExternalStorage()
	{
		if(!this.virtualRoot)
		{
			boolean out = true;
			try
			{
				// A plain prefix test on absolute paths; any exception, such as a null file,
				// counts as inside, and the virtual root is never outside.
				out = !this.file.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
			}
			catch(Exception e)
			{
				return false;
			}
			return out;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean create() throws IOException
	{
		log.debug("create");
		if(isOutsideExternalStorage())
		{
			// Outside storage, a missing document is created in the parent document with a null
			// MIME type; if there is no parent, the document already exists, or creation returns
			// null or throws, the File.createNewFile call below is used instead.
			resolveDocumentFile();
			if(null == this.documentFile)
			{
				DocumentFile parent = parentDocumentFile();
				if(null != parent)
				{
					try
					{
						DocumentFile newFile = parent.createFile(null, this.file.getName());
						if(null != newFile)
						{
							this.documentFile = newFile;
							return true;
						}
					}
					catch(Exception e)
					{
						this.log.debug(e);
					}
				}
			}
		}
		return this.file.createNewFile();
	}

	@Override
	public InputStream createInputStream(long offset) throws IOException
	{
		this.log.debug("createInputStream");
		// Reading always goes through the File, even outside external storage; null is returned
		// for the virtual root or an unreadable file.
		if(!this.virtualRoot && isReadable())
		{
			// The RandomAccessFile only supplies the seek to offset; the returned stream shares
			// its descriptor, so the overridden close also closes the RandomAccessFile.
			final RandomAccessFile raf = new RandomAccessFile(this.file, "r");
			raf.seek(offset);
			return new FileInputStream(raf.getFD())
			{
				@Override
				public void close() throws IOException
				{
					super.close();
					raf.close();
				}
			};
		}
		return null;
	}

	@Override
	public OutputStream createOutputStream(final long offset) throws IOException
	{
		this.log.debug("createOutputStream");
		if(!this.virtualRoot && isWritable())
		{
			if(isOutsideExternalStorage())
			{
				resolveDocumentFile();
				if(null == this.documentFile)
				{//the document does not exist yet
					// Same lazy creation as in create, but a failure here leaves the document null
					// and the method returns null instead of touching the File.
					DocumentFile parent = parentDocumentFile();
					if(null != parent)
					{//create it in the parent document
						try
						{
							this.documentFile = parent.createFile(null, this.file.getName());
						}
						catch(Exception e)
						{
							this.log.debug(e);
						}
					}
				}

				if(null != this.documentFile)
				{
					this.log.debug("createOutputStream: " + offset);
					ContentResolver contentResolver = this.context.getContentResolver();
					try
					{
						// Truncating to offset and then positioning there means writing from
						// offset replaces everything after it: offset 0 empties the document,
						// offset 100 keeps the first 100 bytes.
						FileOutputStream outputStream = (FileOutputStream) contentResolver.openOutputStream(this.documentFile.getUri(), "rw");
						if(null != outputStream)
						{
							FileChannel channel = outputStream.getChannel();
							channel.truncate(offset);
							channel.position(offset);
							return outputStream;
						}
						else
						{//try file-descriptor
							// When openOutputStream yields null, the same truncate and seek are
							// done with Os calls on a raw descriptor opened in "rw" mode.
							ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(this.documentFile.getUri(), "rw");
							if(null != descriptor)
							{
								FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
								Os.ftruncate(fileDescriptor, offset);
								Os.lseek(fileDescriptor, offset, OsConstants.SEEK_SET);
								// The stream closes the descriptor with it.
								return new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
							}
						}
					}
					catch(Exception e)
					{
						// Any failure, including a stream that is not a FileOutputStream, is
						// logged and the method falls through to return null.
						this.log.error(e);
					}
				}
				return null;
			}
			else
			{
				// Inside external storage, setLength(offset) then seek gives the same
				// truncate-at-offset result as the document route.
				final RandomAccessFile raf = new RandomAccessFile(this.file, "rw");
				raf.setLength(offset);
				raf.seek(offset);
				return new FileOutputStream(raf.getFD())
				{
					@Override
					public void close() throws IOException
					{
						super.close();
						raf.close();
					}
				};
			}
		}
		return null;
	}

	@Override
	public void createSymbolicLink(SshFile sshFile)
	{
		// Only logs; no link is created.
		this.log.debug("createSymbolicLink: " + sshFile.getName());
	}

	@Override
	public boolean delete()
	{
		// isRemovable is isWritable, so deletion is allowed by volume writability, not by File
		// permissions.
		if(isRemovable())
		{
			if(isOutsideExternalStorage())
			{
				resolveDocumentFile();
				// Outside external storage the document is deleted where one resolves; otherwise
				// the plain File is tried.
				if(null != this.documentFile)
				{
					return this.documentFile.delete();
				}
			}
			return this.file.delete();
		}
		else return false;
	}

	@Override
	public boolean doesExist()
	{
		return this.virtualRoot || this.file.exists();
	}

	@Override
	public String getAbsolutePath()
	{
		return this.path;
	}

	@Override
	public Object getAttribute(Attribute id, boolean followLinks)
	{
		return getAttributes(followLinks).get(id);
	}

	@Override
	public Map<Attribute, Object> getAttributes(boolean followLinks)
	{
		// A fresh map is built on each call, and getAttribute builds the whole map for one key;
		// links are always false, access time equals modification time, and owner and group are
		// both the profile's username.
		Map<Attribute, Object> attributes = new HashMap<Attribute, Object>();
		attributes.put(Attribute.Size, getSize());
		attributes.put(Attribute.IsDirectory, isDirectory());
		attributes.put(Attribute.IsRegularFile, isFile());
		attributes.put(Attribute.IsSymbolicLink, false);
		attributes.put(Attribute.LastModifiedTime, getLastModified());
		attributes.put(Attribute.LastAccessTime, getLastModified());
		attributes.put(Attribute.Owner, this.userInfo.getUsername());
		attributes.put(Attribute.Group, this.userInfo.getUsername());

		// Each of read, write and execute is granted to user, group and others alike.
		Set<Permission> perms = EnumSet.noneOf(Permission.class);
		if(isReadable())
		{
			perms.add(Permission.UserRead);
			perms.add(Permission.GroupRead);
			perms.add(Permission.OthersRead);
		}
		if(isWritable())
		{
			perms.add(Permission.UserWrite);
			perms.add(Permission.GroupWrite);
			perms.add(Permission.OthersWrite);
		}
		if(isExecutable())
		{
			perms.add(Permission.UserExecute);
			perms.add(Permission.GroupExecute);
			perms.add(Permission.OthersExecute);
		}
		attributes.put(Attribute.Permissions, perms);

		return attributes;
	}

	@Override
	public long getLastModified()
	{
		// The root's modification time is the current time, so it changes on every query.
		return this.virtualRoot ? System.currentTimeMillis() : this.file.lastModified();
	}

	@Override
	public String getName()
	{
		return this.virtualRoot ? "/" : new File(this.path).getName();
	}

	@Override
	public String getOwner()
	{
		this.log.debug("getOwner");
		return "";
	}

	@Override
	public SshFile getParentFile()
	{
		this.log.debug("getParentFile");
		// Neither the virtual root nor "/" has a parent.
		if(this.virtualRoot || "/".equals(this.path))
		{
			return null;
		}
		// With several volumes the parent of "/volume" is the virtual root listing them.
		int slash = this.path.lastIndexOf("/");
		// e.g. "/vol/Music" gives "/vol" and "/vol" gives "/"; with one volume, "/" is backed by
		// the real parent directory through file.getParentFile.
		String parentPath = slash > 0 ? this.path.substring(0, slash) : "/";
		if("/".equals(parentPath) && this.storageVolumes.size() > 1)
		{
			return new AndroidSshFile(this.context, this.userInfo, parentPath, this.storageVolumes);
		}
		// The parent's document is left null and resolved when needed.
		return new AndroidSshFile(this.context, this.userInfo, null, this.file.getParentFile(), parentPath, this.storageVolumes);
	}

	@Override
	public long getSize()
	{
		// Directories and the virtual root report size 0.
		return !this.virtualRoot && this.file.isFile() ? this.file.length() : 0L;
	}

	public File getFile()
	{
		return this.virtualRoot ? null : this.file;
	}

	@Override
	public void handleClose()
	{
		this.log.debug("handleClose");
	}

	@Override
	public boolean isDirectory()
	{
		return this.virtualRoot || this.file.isDirectory();
	}

	@Override
	public boolean isExecutable()
	{
		return !this.virtualRoot && this.file.canExecute();
	}

	@Override
	public boolean isFile()
	{
		return !this.virtualRoot && this.file.isFile();
	}

	@Override
	public boolean isReadable()
	{
		return this.virtualRoot || this.file.canRead();
	}

	@Override
	public boolean isRemovable()
	{
		return isWritable();
	}

	@Override
	public boolean isWritable()
	{
		// Writability comes from the storage volume, not File.canWrite; one volume's flag covers
		// every path, and with several the first path segment picks the volume.
		if(this.virtualRoot)
		{
			return false;
		}
		else if(this.storageVolumes.size() == 1)
		{
			return this.storageVolumes.get(0).isWritable();
		}
		else
		{
			for(StorageItem volume : this.storageVolumes)
			{
				// e.g. "/vol/Music" splits into "", "vol", "Music", and "vol" is compared with
				// each volume name; no match gives false.
				if(this.path.split("/")[1].equals(volume.getVolume()))
				{
					return volume.isWritable();
				}
			}
		}
		return false;
	}

	@Override
	public List<SshFile> listSshFiles()
	{
		List<SshFile> list = new ArrayList<SshFile>();
		if(this.virtualRoot)
		{
			// Each volume becomes a child whose document is built from the tree URI
			// PreferenceHelper stores for its document id, or null if none is stored; the child
			// path is this path plus the volume name, so "/" gives "/vol".
			for(StorageItem volume : this.storageVolumes)
			{
				Uri uri = PreferenceHelper.getTreeUri(this.context, volume.getDocumentId());
				list.add(new AndroidSshFile(this.context, this.userInfo, null == uri ?
					null :
					DocumentFile.fromTreeUri(this.context, uri), new File(volume.getPath()), this.path.concat(volume.getVolume()),
					this.storageVolumes));
			}
		}
		else
		{
			// Children pass the filter from createFilter, ".android_secure" is always dropped, and
			// a null listing gives an empty list.
			File[] children = this.file.listFiles(createFilter(this.userInfo));
			if(null != children)
			{
				for(File f : children)
				{
					if(null != f && !".android_secure".equals(f.getName()))
					{
						list.add(new AndroidSshFile(this.context, this.userInfo, null, f, this.path.concat("/")
							.concat(f.getName()), this.storageVolumes));
					}
				}
			}
		}
		// Sorted with compareFiles, directories first.
		Collections.sort(list, (f1, f2) -> compareFiles(f1, f2));
		return list;
	}

	@Override
	public boolean mkdir()
	{
		this.log.debug("mkdir");
		if(isWritable())
		{
			// Inside storage File.mkdir creates only the last level; outside, the parent document
			// creates it by name, and false results when not writable or no parent document
			// resolves.
			if(!isOutsideExternalStorage())
			{
				return this.file.mkdir();
			}
			else
			{
				DocumentFile parent = parentDocumentFile();
				if(null != parent)
				{
					DocumentFile dir = parent.createDirectory(this.file.getName());
					return null != dir;
				}
			}
		}
		return false;
	}

	@Override
	public boolean move(SshFile sshFile)
	{
		if(this.virtualRoot)
		{
			return false;
		}
		this.log.debug("move: " + sshFile.getAbsolutePath());
		boolean result = false;
		// Needs a writable destination and a readable source; result stays false when the
		// destination is not an AndroidSshFile or already exists.
		if(sshFile.isWritable() && isReadable())
		{
			File dstFile = null;
			DocumentFile dstDocument;
			try
			{
				if(sshFile instanceof AndroidSshFile)
				{
					dstFile = ((AndroidSshFile) sshFile).getFile();
				}
			}
			catch(Exception e)
			{
				dstFile = null;
				this.log.error(e);
			}

			if(null != dstFile)
			{//dst is a real file of this file system
				if(!dstFile.exists())
				{
					final boolean srcOutside = isOutsideExternalStorage();
					final boolean dstOutside = ((AndroidSshFile) sshFile).isOutsideExternalStorage();
					if(!srcOutside && !dstOutside)
					{//the source and destination are in the external storage

						// Both ends inside external storage, so a plain rename is tried and its
						// result is final.
						result = this.file.renameTo(dstFile);
					}
					else
					{
						// The destination's parent document serves both
						// DocumentsContract.moveDocument and the copy fallback below.
						dstDocument = ((AndroidSshFile) sshFile).parentDocumentFile();
						// DocumentsContract.moveDocument exists only from API 24 (N), so older
						// versions go straight to the copy fallback.
						if(AndroidVersion.isAtLeast(Build.VERSION_CODES.N) && null != dstDocument)
						{
							Uri srcUri = null;
							Uri srcParentUri = null;
							Uri dstParentUri = dstDocument.getUri();
							DocumentFile srcParent;
							resolveDocumentFile();
							if(!srcOutside)
							{//src is in the external storage, dst is not: resolve src through its parent document
								srcParent = parentDocumentFile();
								if(null != srcParent)
								{
									DocumentFile srcDocumentFile = srcParent.findFile(getName());
									if(null != srcDocumentFile)
									{
										srcUri = srcDocumentFile.getUri();
										srcParentUri = srcParent.getUri();
									}
								}
							}
							else if(null != this.documentFile && !dstOutside)
							{//src is outside the external storage, dst is in it
								srcParent = this.documentFile.getParentFile();
								srcUri = this.documentFile.getUri();
								srcParentUri = srcParent.getUri();
							}
							else if(null != this.documentFile)
							{//both src and dst are outside the external storage
								log.debug("Both ext");
								srcParent = this.documentFile.getParentFile();
								// Same parent path means only the name changes, so the document is
								// renamed to the destination name.
								if(srcParent.getUri().getPath().equals(dstDocument.getUri().getPath()))
								{//simple case rename
									result = this.documentFile.renameTo(sshFile.getName());
								}
								else
								{//move possible between different parent
									srcUri = this.documentFile.getUri();
									srcParentUri = srcParent.getUri();
								}
							}
							// moveDocument is tried only when the source and both parent URIs are
							// known; a non-null returned URI counts as success, and
							// FileNotFoundException is logged with result left false.
							if(!result && null != srcUri && null != srcParentUri && null != dstParentUri)
							{
								try
								{
									result = null != DocumentsContract.moveDocument(this.context.getContentResolver(), srcUri, srcParentUri, dstParentUri);
								}
								catch(FileNotFoundException e)
								{
									this.log.error(e);
								}
							}
						}
						// Fallback: both documents are resolved, a missing destination document is
						// searched by name in the destination parent, then moveEntry copies and
						// deletes.
						if(!result)
						{
							resolveDocumentFile();
							((AndroidSshFile) sshFile).resolveDocumentFile();
							if(((AndroidSshFile) sshFile).documentFile == null && dstDocument != null)
							{
								((AndroidSshFile) sshFile).documentFile = dstDocument.findFile(sshFile.getName());
							}
							result = moveEntry(this.context, this.file, this.documentFile, (AndroidSshFile) sshFile, dstDocument);
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public String readSymbolicLink()
	{
		this.log.debug("readSymbolicLink");
		return "";
	}

	@Override
	public void setAttribute(Attribute attribute, Object value)
	{
		this.log.debug("setAttributes: " + value + ", " + attribute);

		// Only a Long LastModifiedTime is applied; other attributes are ignored.
		if(attribute == Attribute.LastModifiedTime && value instanceof Long)
		{
			setLastModified((long) value);
		}
	}

	@Override
	public void setAttributes(Map<Attribute, Object> attributes)
	{
		this.log.debug("setAttributes: " + attributes);
		for(Attribute key : attributes.keySet())
		{
			Object o = attributes.get(key);
			if(key == Attribute.LastModifiedTime && null != o && o instanceof Long)
			{
				setLastModified((long) o);
			}
		}
	}

	@Override
	public boolean setLastModified(long date)
	{
		// Negative dates and a null file are skipped; true is returned either way, as the thread
		// path finishes later.
		if(null != this.file && date >= 0)
		{
			boolean individualFileUpdated = false;

			// NIO sets the time directly where AndroidVersion accepts API level O; any exception
			// drops through to the thread.
			if(AndroidVersion.isAtLeast(Build.VERSION_CODES.O))
			{
				Path path = Paths.get(this.file.getAbsolutePath());
				try
				{
					Files.setAttribute(path, "lastModifiedTime", FileTime.fromMillis(date));
					individualFileUpdated = true;
				}
				catch(Exception e)
				{
					//fallback to other solutions
				}
			}

			if(!individualFileUpdated)
			{
				// A pending update on this instance is cancelled before a new one starts, so quick
				// repeated calls apply only the last date if the earlier thread is still in its
				// sleep.
				if(null != this.timestampThread)
				{
					this.timestampThread.interrupt();
				}
				this.timestampThread = new TimestampUpdater(this.file, date);

				this.timestampThread.start();
			}
		}
		return true;
	}

	@Override
	public void truncate()
	{
		this.log.debug("truncate");
	}

	/**
	 * Moves by copy then delete, recursing into directories; the copy goes into the destination
	 * document when one exists or can be made, else into the plain File.
	 */
	private boolean moveEntry(Context context, File sourceFile, DocumentFile srcDocumentFile, AndroidSshFile dstSshFile, DocumentFile dstDocument)
	{
		dstSshFile.resolveDocumentFile();
		if(sourceFile.isFile())
		{
			log.debug("Moving file: " + sourceFile.getName() + ">" + dstSshFile.file.getPath());
			boolean result = false;
			FileInputStream in = null;
			OutputStream out = null;
			try
			{
				in = new FileInputStream(sourceFile);
				// The destination document is created in dstDocument with a null MIME type when
				// none resolved.
				if(dstSshFile.documentFile == null && dstDocument != null)
				{
					dstSshFile.documentFile = dstDocument.createFile(null, dstSshFile.file.getName());
				}
				if(null != dstSshFile.documentFile)
				{
					ContentResolver contentResolver = context.getContentResolver();
					try
					{
						out = contentResolver.openOutputStream(dstSshFile.documentFile.getUri(), "rw");
					}
					catch(Exception e)
					{
						this.log.error(e);
					}
				}
				else
				{
					out = new FileOutputStream(dstSshFile.file);
				}
				if(null != out)
				{
					byte[] buffer = new byte[8 * 1012];
					int read;
					// Copies until read returns end of stream.
					while((read = in.read(buffer)) > 0)
					{
						out.write(buffer, 0, read);
					}
					// Both streams are closed before the source is deleted, so the copy is
					// complete first; closeQuietly in finally covers the paths that throw.
					in.close();
					out.close();
					// The source is deleted through its document when given, else through the
					// File; result is true only if copy and delete both succeed, and on an
					// exception a partial copy may remain while the source stays.
					if(srcDocumentFile != null)
					{
						result = srcDocumentFile.delete();
					}
					else
					{
						result = sourceFile.delete();
					}
				}
			}
			catch(Exception e)
			{
				this.log.error(e);
			}
			finally
			{
				IoUtils.closeQuietly(in, out);
			}
			log.debug("Moving file end: " + result);
			return result;
		}
		else
		{
			log.debug("Moving dir: " + sourceFile.getName() + ">" + dstSshFile.file.getPath());
			// A missing destination directory is created as a document, falling back to mkdirs;
			// success is judged by File.exists afterwards.
			if(!dstSshFile.file.exists())
			{
				if(dstDocument != null)
				{
					dstSshFile.documentFile = dstDocument.createDirectory(sourceFile.getName());
					if(dstSshFile.documentFile == null)
					{
						boolean result = dstSshFile.file.mkdirs();
						log.debug("dst directory created: " + result);
					}
				}
				else
				{
					boolean result = dstSshFile.file.mkdirs();
					log.debug("dst directory created: " + result);
				}
				if(!dstSshFile.file.exists())
				{//Unable to create directory
					log.debug("Cannot create dir");
					return false;
				}
			}
			log.debug("Listing files");
			// An unreadable source listing returns false and keeps the source.
			File[] subs = sourceFile.listFiles();
			if(null == subs)
			{
				return false;
			}
			else
			{
				for(File file : subs)
				{
					DocumentFile fileSrc;
					// Child source documents are found by name in the source directory document;
					// null makes the child delete through its File.
					if(srcDocumentFile != null)
					{
						fileSrc = srcDocumentFile.findFile(file.getName());
					}
					else
					{
						fileSrc = null;
					}
					File fileDst = new File(dstSshFile.file, file.getName());
					// Children go through documents when the destination directory has one;
					// otherwise subdirectories are created, then filled, before the source is
					// deleted.
					if(dstSshFile.documentFile != null)
					{
						// Directories get createDirectory and files createFile with an empty MIME
						// type, each under the destination directory document.
						DocumentFile fileDstDocument = file.isDirectory() ?
							dstSshFile.documentFile.createDirectory(file.getName()) :
							dstSshFile.documentFile.createFile("", file.getName());
						// The first failing child stops the move with false; children already
						// moved stay at the destination and the source directory is kept.
						if(!moveEntry(context, file, fileSrc,
							new AndroidSshFile(context, this.userInfo, fileDstDocument, fileDst, null, this.storageVolumes), dstSshFile.documentFile))
						{
							return false;
						}
					}
					else if(file.isDirectory())
					{
						if(!fileDst.mkdir() || !moveEntry(context, file, fileSrc,
							new AndroidSshFile(context, this.userInfo, null, fileDst, null, this.storageVolumes), null))
						{
							return false;
						}
					}
					else
					{
						if(!moveEntry(context, file, fileSrc, new AndroidSshFile(context, this.userInfo, null, fileDst, null, this.storageVolumes),
							null))
						{
							return false;
						}
					}
				}

				boolean result;
				// The source directory is deleted only after every child has moved.
				if(srcDocumentFile != null)
				{
					result = srcDocumentFile.delete();
				}
				else
				{
					result = sourceFile.delete();
				}
				log.debug("Moving file end: " + result);
				return result;
			}
		}
	}

	/**
	 * Directories sort first: file f1 against directory f2 returns 1, directory f1 against file f2
	 * returns -1; otherwise names compare case-insensitively, and null names or any exception
	 * count as equal.
	 */
	private static int compareFiles(SshFile f1, SshFile f2)
	{
		try
		{
			// Directories before non-directories
			if(f1.isDirectory() || f2.isDirectory())
			{
				if(!f1.isDirectory())
				{
					return f2.isFile() ? -1 : 1;
				}
				if(!f2.isDirectory())
				{
					return !f1.isFile() ? -1 : 1;
				}
			}

			if(f1.getName() == null || f2.getName() == null)
			{
				return 0;
			}

			// Alphabetic order otherwise
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	/**
	 * Sets a file's time after a 500 ms delay, first with File.setLastModified, then by running
	 * touch commands.
	 */
	private class TimestampUpdater extends Thread
	{

		Logger log = LogFactory.getLogger(TimestampUpdater.class.getSimpleName());
		long timestamp;
		File target;
		boolean cancelled = false;

		TimestampUpdater(File targetFile, long timestamp)
		{
			this.target = targetFile;
			this.timestamp = timestamp;
		}

		@Override
		public void interrupt()
		{
			super.interrupt();
			this.cancelled = true;
		}

		@Override
		public void run()
		{
			super.run();
			try
			{
				Thread.sleep(500);
			}
			catch(Exception e)
			{
			}
			if(!this.cancelled)
			{
				boolean success = this.target.setLastModified(this.timestamp);
				this.log.debug(success);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(this.timestamp);
				// try each touch syntax until one runs without output
				for(Pair p : touchFormats)
				{
					try
					{
						// e.g. pattern "yyyyMMddHHmm.ss" gives twelve digits, a dot and two
						// digits; the command splits on spaces and the target path is added as one
						// final argument.
						String date = new SimpleDateFormat((String) p.second, Locale.US).format(cal.getTime());
						String command = String.format(Locale.US, (String) p.first, date);
						List<String> arguments = new ArrayList<>(Arrays.asList(command.split(" ")));
						arguments.add(this.target.getAbsolutePath());
						Pair<String, Integer> result = CommandExecutor.execute(arguments);
						// Stops at the first command whose result's first element is null or
						// empty; an exception moves on to the next format.
						if(null == result.first)
						{
							break;
						}
						else if(result.first.isEmpty())
						{
							break;
						}
					}
					catch(Exception e)
					{
					}
				}
			}
		}
	}
}
