package xdc.rov.monserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Vector;
import java.util.zip.CRC32;

import ti.targets.omf.elf.Elf32;

import xdc.rov.IMemoryImage;
import xdc.rov.Sections;
import xdc.rov.TargetDecoder;
import xdc.rov.TargetType;
import xdc.targets.omf.Elf;

/**
 * Target memory image, read either from a raw dump file or through a
 * monitor connection to a running target.
 */
public class MemoryImage implements IMemoryImage {
   /** A single memory section in the dump file: an 8-byte header
    * (address and length) followed by the section bytes.
    */
   private class SectionHeader {
       /** The address of the section */
       public long addr;
       /** The byte length of the section */
       public int length;
       /** The byte offset to the section bytes */
       public int offset;
   }

   /**
    * Holds one entry per section read from the dump file, in file order; the dump-file read path
    * searches it. The monitor constructors leave it null.
    */
   private Vector<SectionHeader> sectHdrs; /* list of section headers */
   private RandomAccessFile df = null;
   private Sections sections;
   /**
    * A non-null port selects monitor mode and a non-null df selects dump-file mode. Each
    * constructor sets only one of them, and readMaus tests port first.
    */
   private IMonitor port = null;
   private DataInputStream dis = null;
   private PrintWriter pw = null;
   /**
    * Running totals across all reads, used only in log output. They count requested lengths,
    * whether or not the read succeeds.
    */
   private long totalBytes=0, totalReads=0;

   /*
    * ======= CONSTRUCTORS =======
    */
   /**
    * MemoryImage Constructor:
    *
    *  Initialize a MemoryImage object with a filepath String
    *  Currently it simply adds a section for every memory range in the dump file.
    *
    * @param filepath - the String name of the raw dump file
    */
   public MemoryImage(String filepath)
   {
       SectionHeader hdr;
       sectHdrs = new Vector<SectionHeader>();
       sections = new Sections();
       try {
           this.df = new RandomAccessFile(filepath, "r");
       } catch (Exception e) {
           System.out.println("Caught exception opening dump file: " + e);
           return;
       }
       /* Read in section headers */
       try {
           int ptr = 0;
           // ptr tracks the file offset of the next 8-byte header. The loop ends when the offset
           // reaches the end of the file.
           while (ptr < df.length()) {
               hdr = new SectionHeader();
               hdr.addr = df.readInt();
               hdr.length = df.readInt();
               // readInt is signed, so adding 2^32 turns a negative value into its unsigned
               // address. For example, -1 becomes 0xFFFFFFFF.
               if (hdr.addr < 0) hdr.addr = (long) (hdr.addr + Math.pow(2,32));
               // A zero address or length stops parsing. Sections added before this point stay
               // usable, and the file remains open.
               if (hdr.addr == 0 || hdr.length == 0) {
                   // Assume bad data, so abort
                   System.err
                           .println("Error: parsing section headers. hdr.addr = "
                                   + hdr.addr + " hdr.length = " + hdr.length);
                   return;
               }
               /* Note: Here we just add *all* sections for now */
               sections.addSection(hdr.addr, hdr.length); /*
                                                           * Keep this hdr in
                                                           * sections
                                                           */

               /* The section data follows the header */
               hdr.offset = ptr + 8;
               sectHdrs.add(hdr);
               // For a header at offset 0 with length 0x100, the data starts at 8 and the next
               // header at 8 + 256 = 264.
               ptr = hdr.offset + hdr.length;
               // The two readInt calls only moved past the header, so seek skips the section data
               // to reach the next header.
               df.seek(ptr);
           }

       } catch (IOException e) {
           System.err.println("Error: exception while parsing dump file: " + e);
           return;
       }


   }

   /**
    * MemoryImage Constructor:
    *
    *  Initialize a MemoryImage object with the elf object used to build the image
    *  and open a monitor connection to the target.
    *  This constructor collects all of the allocated sections in the elf file into the
    *  private Sections object sections.
    *
    * @param connect_name - the String connection name (<type>:<address>)
    * @param elf          - the elf32 object
    */
   public MemoryImage(String connect_name, Elf32 elf) throws Exception {
       String type_name = "";
       Elf32.SectHeader[] sectHdrs = elf.getSectionHeaders();
       sections = new Sections();
       /* Get all allocated (SHF_ALLOC) sections in the elf file */
       for (int i = 0; i < sectHdrs.length; i++) {
           // Bit 2 is the ELF SHF_ALLOC flag. Zero-size allocated sections are left out.
           if ((sectHdrs[i].sh_flags & 2) != 0 && sectHdrs[i].sh_size != 0) {
               // Masking keeps the low 32 bits, so an address with the top bit set stays positive.
               // For example, 0x80000000 is not sign-extended.
               long addr = 0x00000000FFFFFFFFL & sectHdrs[i].sh_addr;
               long len = 0x00000000FFFFFFFFL & sectHdrs[i].sh_size;
               sections.addSection(addr,len);
           }
       }
       // Add the user defined valid ranges, also
       addUserSections(elf);

       System.out.println("  Connecting to port: " + connect_name);
       String[] split;
       try {
               // The limit of 2 keeps any further colons in the address. For example,
               // "Net:host:1234" loads xdc.rov.monserver.MonNet and passes it "host:1234".
               split = connect_name.split(":", 2);
               type_name = split[0];
               this.port = (IMonitor) Class.forName("xdc.rov.monserver.Mon" + type_name).newInstance();
       } catch (Exception e) {
           String message = "Unknown connection type \'" + type_name + "'";
           System.err.println("Error: " + message + ": " + e);
           throw new Exception(message);
       }

       try {
           // With no colon in connect_name, the monitor is opened with an empty address.
           this.port.open(split.length > 1 ? split[1] : "");
           this.dis = new DataInputStream(this.port.getInputStream());
           // Auto-flush makes each println command reach the target before the reply is read.
           this.pw = new PrintWriter(this.port.getOutputStream(), true);
       } catch (Exception e) {
           String message = "Can\'t open connection to \'" + connect_name + "'";
           System.err.println("Error: " + message + ": " + e);
           throw new Exception(message);
       }

       System.out.println("Connection to " + connect_name + " established");
   }

   /**
    * MemoryImage Constructor:
    *
    *  Initialize a MemoryImage object with the elf object used to build the image
    *  and open a monitor connection to the target.
    *  This constructor collects all of the allocated sections in the elf file into the
    *  private Sections object sections.
    *
    * @param connect_name - the String connection name (<type>:<address>)
    * @param elf          - the elf object
    */
   public MemoryImage(String connect_name, Elf elf) throws Exception {
       String type_name = "";
       Elf.SectHeader[] sectHdrs = elf.getSectionHeaders();
       sections = new Sections();
       /* Get all allocated (SHF_ALLOC) sections in the elf file */
       for (int i = 0; i < sectHdrs.length; i++) {
           if ((sectHdrs[i].sh_flags & 2L) != 0 && sectHdrs[i].sh_size != 0) {
                sections.addSection(sectHdrs[i].sh_addr, sectHdrs[i].sh_size);
           }
       }
       // Add the user defined valid ranges, also
       addUserSections(elf);

       System.out.println("  Connecting to port: " + connect_name);
       String[] split;
       try {
               // The limit of 2 passes everything after the first colon to the monitor's open
               // method.
               split = connect_name.split(":", 2);
               type_name = split[0];
               this.port = (IMonitor) Class.forName("xdc.rov.monserver.Mon" + type_name).newInstance();
       } catch (Exception e) {
           String message = "Unknown connection type \'" + type_name + "'";
           System.err.println("Error: " + message + ": " + e);
           throw new Exception(message);
       }

       try {
           this.port.open(split.length > 1 ? split[1] : "");
           this.dis = new DataInputStream(this.port.getInputStream());
           // Auto-flush makes each println command reach the target before the reply is read.
           this.pw = new PrintWriter(this.port.getOutputStream(), true);
       } catch (Exception e) {
           String message = "Can\'t open connection to \'" + connect_name + "'";
           System.err.println("Error: " + message + ": " + e);
           throw new Exception(message);
       }

       System.out.println("Connection to " + connect_name + " established");
   }

   /**
    * Get sections in the memory image.
    *
    * @return the sections of the memory image
    */
   public Sections getSections()
   {
       return sections;
   }

   /*
    * ======= Close Method =======
    */
   /*
    *  Close the monitor connection and the dump file
    */
   public void close() throws IOException
   {
       // The streams are closed before the port that supplies them. Setting each field to null
       // makes a second close do nothing.
       if (this.port != null) {
           this.dis.close();
           this.pw.close();
           this.port.close();
           this.port = null;
       }
       if (this.df != null) {
           this.df.close();
           this.df = null;
       }
   }
   /*
    * ======= checkSum =======
    */
   /*
    * Return the checksum for a contiguous memory range, as computed by the target
    *
    * @param addr
    * @param length
    * @return the checksum value as a long
    */
   public long checkSum(long addr, int length)
   {
       try {
           if (this.port != null) {
               byte[] buf = new byte[4];
               int cnt = 4;
               // The command is "c <hexaddr>,<hexlen>", and the target answers with exactly 4
               // bytes.
               pw.println("c " + Long.toHexString(addr) + "," + Integer.toHexString(length));
               // A read of 0 bytes loops again, and a negative count aborts. Zero is also what
               // every error path returns.
               while (cnt > 0) {
                   int n = dis.read(buf, 4 - cnt, cnt);
                   if( n > 0) {
                       cnt -= n;
                   }
                   else if( n != 0) {
                       System.err.println("Error: serial read returned " + n + ", remaining count: " + cnt);
                       return 0;
                   }
               }
               /* The target replies with a little-endian 32-bit value */
               return ((buf[3] & 0xFFL) << 24) + ((buf[2] & 0xFFL) << 16)
                   + ((buf[1] & 0xFFL) << 8) + (buf[0] & 0xFFL);
           }
       }
       catch (Exception e) {
           System.out.println("Error: Caught exception in checkSum: " + e);
           return 0;
       }
       System.out.println("Error: Checksum failed: null memory input stream");
       return 0;
   }

   /*
    * ======= checkSumLocal =======
    */
   /*
    * Return the CRC32 checksum for a contiguous memory range, computed
    * locally over the data read from the target.
    *
    * @param addr
    * @param length
    * @return the checksum value as a long
    */
   public long checkSumLocal(long addr, int length) throws IOException
   {
       // This method uses the "r" read command and computes CRC32 on this side. It needs an open
       // monitor, because pw and dis are used without a null check.
       CRC32 crc32 = new CRC32();
       byte[] buf = new byte[4096];
       totalBytes += length;
       totalReads++;
       pw.println("r " + Long.toHexString(addr) + "," + Integer.toHexString(length));
       System.out.println("checkSumLocal: checking " + Long.toHexString(addr) + "," + Integer.toHexString(length) );
       int cnt = length;
       int n;
       while (cnt > 0) {
           // The reply is consumed in pieces of at most 4096 bytes. For example, length 10000 is
           // read as 4096, 4096 and 1808 bytes.
           int chunk = (cnt > buf.length) ? buf.length : cnt;
           System.out.println("checkSumLocal: reading " + Long.toHexString(chunk) + "bytes ...");
           n = dis.read(buf, 0, chunk);
           if( n > 0) {
               crc32.update(buf, 0, n);
               cnt -= n;
           }
           else {
               // Unlike checkSum, a read of 0 bytes here also counts as a failure.
               System.err.println("Error: monitor read returned " + n + ", remaining count: " + cnt);
               return 0;
           }
       }
       System.out.println("checkSumLocal: done");
       return crc32.getValue();
   }

   /*
    * ======= readMaus =======
    */
   /*
    *  Read a contiguous memory range into a MAU array.
    * @param out_data array to receive MAUs
    * @param addr Starting MAU address
    * @param length Number of MAUs to read
    * @return true if successful
    *         false if unsuccessful
    */
   public boolean readMaus(int[] out_data, long addr, int length) throws Exception
   {
       totalBytes += length;
       totalReads++;
       System.out.println("MemoryImage.readMaus: addr " + Long.toHexString(addr) + "," + length
                          + " (total reads: " + totalReads + ", bytes: " + totalBytes + ")");
       try {
           if (this.port != null) {
               byte[] buf = new byte[length];
               int cnt = length;
               int n;
               int pos = 0;
               // The reply to "r <hexaddr>,<hexlen>" is the raw bytes of the range.
               pw.println("r " + Long.toHexString(addr) + "," + Integer.toHexString(length));
               while (cnt > 0) {
                   // Each read refills buf from index 0. pos carries the write position into
                   // out_data across reads, so partial reads join up in order.
                   n = dis.read(buf, 0, cnt);
                   // When n is negative the copy runs zero times, so only the check below reacts
                   // to the failure.
                   for (int i = 0; i < n; i++) {
                       if (pos < length)
                           out_data[pos++] = buf[i];
                   }
                   if( n > 0) {
                       cnt -= n;
                   }
                   else if( n != 0) {
                       System.err.println("Error: monitor read returned " + n + ", remaining count: " + cnt);
                       return false;
                   }
               }

               return true;
           }
           else if (df != null) {
               // The whole range must lie inside one dump section; a range that crosses into
               // another section is rejected.
               SectionHeader hdr = findContainingSection(addr, length);
               if (hdr == null) {
                   return false;
               }

               // For a section at address 0x1000 whose data starts at offset 8, address 0x1010
               // maps to file offset 8 + 16 = 24.
               int pos = hdr.offset + (int) (addr - hdr.addr); // Dump files are
                                                               // always less
                                                               // than 2G in
                                                               // length!
               df.seek(pos);
               byte[] buf = new byte[length];
               df.read(buf);
               /* Convert into MAU array */
               for (int i = 0; i < length; i++)
                   out_data[i] = buf[i];
               return true;
           }
       }
       catch (Exception e) {
           System.out.println("Error: Caught exception in readMaus: " + e);
           return false;
       }
       System.out.println("Error: Memory read failed: null memory input stream");
       return false;
   }

   /**
    * Set user defined valid ranges into the Sections object
    *
    * @param elf elf file used in building the image file
    */
   private final void addUserSections(Elf32 elf)
   {
       // Add user defined ranges. Each range is given by the symbol pair
       // __ROV_VALID_RANGE<i>_start__ / __ROV_VALID_RANGE<i>_end__, with
       // <i> counting up from 0 until no _start__ symbol is found.
       long val = 0, val2=0;
       String base_nm;
       int i = 0;
       // Ranges are looked up as index 0, 1, 2 and so on. The first index without a _start__
       // symbol ends the loop, and a missing _end__ only skips that index.
       while (val != -1) {
           base_nm = "__ROV_VALID_RANGE" + i;
           val = elf.getSymbolValue(base_nm + "_start__");
           if (val != -1) {
               val2 = elf.getSymbolValue(base_nm + "_end__");
               // The end symbol is exclusive. For start 0x2000 and end 0x2400, the length is
               // 0x400.
               if (val2 != -1)
                   sections.addSection(val, val2 - val);
           }
           i++;
       }
       // Check for "UNUSED" SRAM space to add as long as it's actually defined
       val = elf.getSymbolValue("__UNUSED_SRAM_start__");
       if (val != -1) {
           val2 = elf.getSymbolValue("__UNUSED_SRAM_end__");
           if (val2 != -1)
               sections.addSection(val, val2 - val);
       }
       // Check for "UNUSED" FLASH space to add as long as it's actually defined
       val = elf.getSymbolValue("__UNUSED_FLASH_start__");
       if (val != -1) {
           val2 = elf.getSymbolValue("__UNUSED_FLASH_end__");
           if (val2 != -1)
               sections.addSection(val, val2 - val);
       }
   }

   /**
    * Same user-range rules as the Elf32 overload; getSymbolValue returns -1 for a missing symbol.
    */
   private final void addUserSections(Elf elf)
   {
       // Add user defined ranges. Each range is given by the symbol pair
       // __ROV_VALID_RANGE<i>_start__ / __ROV_VALID_RANGE<i>_end__, with
       // <i> counting up from 0 until no _start__ symbol is found.
       long val = 0, val2=0;
       String base_nm;
       int i = 0;
       // The first index without a _start__ symbol ends the loop; a missing _end__ only skips that
       // index.
       while (val != -1) {
           base_nm = "__ROV_VALID_RANGE" + i;
           val = elf.getSymbolValue(base_nm + "_start__");
           if (val != -1) {
               val2 = elf.getSymbolValue(base_nm + "_end__");
               if (val2 != -1)
                   sections.addSection(val, val2 - val);
           }
           i++;
       }
       // Check for "UNUSED" SRAM space to add as long as it's actually defined
       val = elf.getSymbolValue("__UNUSED_SRAM_start__");
       if (val != -1) {
           val2 = elf.getSymbolValue("__UNUSED_SRAM_end__");
           if (val2 != -1)
               sections.addSection(val, val2 - val);
       }
       // Check for "UNUSED" FLASH space to add as long as it's actually defined
       val = elf.getSymbolValue("__UNUSED_FLASH_start__");
       if (val != -1) {
           val2 = elf.getSymbolValue("__UNUSED_FLASH_end__");
           if (val2 != -1)
               sections.addSection(val, val2 - val);
       }
   }

   protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

   /*
    * ======= dumpBytes =======
    */
   /**
    * Print the MAU array as hex bytes (Debug).
    *
    * @param out_data MAUs to print
    * @param length number of MAUs to print
    */
   private static void dumpBytes(int[] out_data, int length) {
       int pos = 0;

       char[] hexChars = new char[3];
       for (int j = 0; j < length; j++) {
           // MAUs may hold sign-extended bytes, so masking gives 0..255. For example, -1 prints as
           // "FF".
           int v = out_data[j] & 0xff;
           hexChars[0] = hexArray[v >>> 4];
           hexChars[1] = hexArray[v & 0x0F];
           hexChars[2] = ' ';
           System.out.print(new String(hexChars));
           pos++;
           // A line break follows every 32 values.
           if ((pos % 32) == 0)
               System.out.println("");
           // The check runs after printing, so output stops after 129 values.
           if (pos > 128)
               break;
       }
       System.out.println("");
   }

   /**
    * Utility function to find the SectionHeader of the section that contains
    * the specified address range
    *
    * @param addr the address to find the encompassing section for
    * @param length the length of the address range to find the encompassing section for
    * @return a SectionHeader for the section encompassing addr and addr +
    *         length -1 if it's found, null otherwise
    */
   private SectionHeader findContainingSection(long addr, int length)
   {
       // The first section containing addr decides the result. An overrun makes the method return
       // null, without trying later sections.
       for (int i = 0; i < sectHdrs.size(); i++) {
           SectionHeader hdr = sectHdrs.get(i);
           if (addr >= hdr.addr && addr < (hdr.addr + hdr.length)) {
               /* check for length overrun */
               if ((addr + length) > (hdr.addr + hdr.length))
                   return null;
               else
                   return hdr;
           }
       }
       return null;
   }


   /*
    * ======= main =======
    */
   /**
    * Main method (for test purposes).
    *
    * @param args       unused
    * @throws Exception
    *
    */
   public static void main(String[] args) throws Exception {
       String imagePath = "C:/coredump/normal/stairstep.xe674.raw";
       MemoryImage mimg = new MemoryImage(imagePath);
       int[] bytes;
       long addr;
       int length;

       bytes = new int[2048];
       addr = 0xC301CE40L;
       length = 2048;

       // This needs all 2048 bytes to lie within one dump section.
       mimg.readMaus(bytes, addr, length);

       /* Decode the first word as a little-endian value */
       long value = new TargetDecoder(TargetType.Endianess.LITTLE, 8).decodeMAUs(bytes, 0, 4, false);
       System.out.println("0x" + Long.toHexString(value));
   }
}
