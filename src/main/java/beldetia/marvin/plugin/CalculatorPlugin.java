/*
 * Base class for molecular calculators. Static helpers find plugin JARs under a "plugins/"
 * directory and create plugin instances, trying the default class path first and then a
 * URLClassLoader that is cached per JAR URL. An instance receives a molecule through setMolecule.
 * That method clones the molecule, records bonded explicit hydrogens and an index map from the
 * clone's atoms to the processed molecule, and can standardize it: keep the largest fragment,
 * dearomatize, neutralize charge pairs, then aromatize. It then passes the result to the subclass
 * hook setInputMolecule. Subclasses then implement run() and expose results through the getResult
 * family, whose overloads without a type use the first element of getResultTypes.
 */
package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.util.Environment;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Superclass of Calculator Plugins.
 */
public abstract class CalculatorPlugin implements Licensable {
	
	/**
	 * Property key read by setKeepHydrogens; its value is compared with TRUE ignoring case.
	 */
	protected static final String KEEP_HYDROGENS = "keephydrogens";
	
	protected static final String TRUE = "true";
	
	/** True if explicit hydrogen atoms should be included in the calculation */
	protected boolean keepHydrogens = true;
	
	public static final String PLUGIN_DIR = "/xjars";
	/**
	 * Main manifest attribute that create reads from the plugin JAR when it is given no class
	 * name.
	 */
	public static final String PLUGIN_CLASS_KEY = "Plugin-Class";
	
	/**
	 * Maps a plugin JAR URL to the loader created for it, so repeated create calls for the same
	 * JAR share one loader and one class identity; an entry is added only after a class was loaded
	 * from it.
	 */
	private static Hashtable pluginLoaderCache = new Hashtable();

	/**
	 * Returns null when the code base is a URL outside applet mode, when the file is absent, or
	 * under Java Web Start or a null code base. For example, a code base of /opt/app/lib and
	 * resource x.jar tries /opt/app/lib/plugins/x.jar, then /opt/app/plugins/x.jar.
	 */
	public static URL getPluginResource(String resource) {
		String codeBaseDir = FindCodeBase.getCodeBaseDir();
		URL url = null;

        if (Environment.APPLET) {
            try {
                url = new URL(codeBaseDir);
                // Resolution follows URL rules, so the last path segment of the code base is
                // replaced unless it ends with a slash.
                return new URL(url, "plugins/" + resource);
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                return null;
            }
        } else if (!Environment.JAVAWEBSTART && codeBaseDir != null) {
            if (FindCodeBase.isURL(codeBaseDir)) {
                return null;
            }

            File cbd = new File(codeBaseDir);
            File resourceFile = new File(cbd, "plugins/" + resource);

            if (!resourceFile.exists()) {
                // If the code base has no parent, the parent here is null and File treats the
                // child path on its own.
                File parent = cbd.getParentFile();
                resourceFile = new File(parent, "plugins/" + resource);
            }

            if (!resourceFile.exists()) {
                return null;
            }

            try {
                // A MalformedURLException leaves url null, so the method returns null after
                // printing the trace.
                url = resourceFile.toURL();
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
        }

		return url;
	}
	
	/**
	 * Returns the value of a main manifest attribute, or null when the attribute is absent. A JAR
	 * that cannot be located becomes a PluginException, and I/O failures are wrapped in one.
	 * url.getFile() is used as a path, which fits the file URLs built by getPluginResource.
	 */
	public static String readAttribute(final String key, final String resource) throws PluginException {
		try {
			URL url = getPluginResource(resource);
			if (url == null) {
				throw new PluginException("Plugin JAR not found: " + resource);
			}
			String file = url.getFile();
			JarFile jar = new JarFile(file);
			try {
				Manifest manifest = jar.getManifest();
				Attributes attributes = manifest.getMainAttributes();
				return attributes.getValue(key);
			} finally {
				// Closed in finally so the JAR's file handle is released even when reading the
				// manifest fails.
				jar.close();
			}
		} catch (IOException ex) {
			throw new PluginException(ex);
		}
	}
	
	/**
	 * An explicit className wins; otherwise the Plugin-Class attribute of the resource JAR names
	 * the class. Class.forName is tried first, and the JAR loader only on failure. So the loader
	 * stored in the plugin is null whenever the class was already on the class path. Every failure
	 * surfaces as a PluginException.
	 */
	public static CalculatorPlugin create(final String className, final String resource) throws PluginException {
		String cn = className;
		if(cn == null) {
			if(resource == null) {
				throw new PluginException("No plugin class name and no plugin JAR specified.");
			} else {
				cn = readAttribute(PLUGIN_CLASS_KEY, resource);
				if(cn == null) {
					throw new PluginException("No plugin class name specified.");
				}
			}
		}
		Class cls = null;
		ClassLoader loader = null;
		try {
			cls = Class.forName(cn);
		} catch (ClassNotFoundException ex) {
			if(resource != null) {
				URL url = getPluginResource(resource);
				if(url != null) {
					// Reusing the cached loader keeps classes loaded from one JAR in a single
					// loader.
					boolean contained = pluginLoaderCache.containsKey(url);
					if(contained) {
						loader = (ClassLoader)pluginLoaderCache.get(url);
					} else {
						ClassLoader parent = CalculatorPlugin.class.getClassLoader();
						loader = URLClassLoader.newInstance(new URL[] {url}, parent);
					}
					try {
						cls = loader.loadClass(cn);
						// A new loader is cached only after it found the class; a loader that
						// failed is dropped, and the next call builds a fresh one.
						if(!contained) {
							pluginLoaderCache.put(url, loader);
						}
					} catch (ClassNotFoundException ex2) {
					}
				}
			}
		}

		// Reached when both lookups failed, or when forName failed and no resource was given.
		if (cls == null) {
			throw new PluginException("Plugin class not found: " + cn);
		}

		CalculatorPlugin plugin;

		try {
			// Needs an accessible no-argument constructor; a class that is not a CalculatorPlugin
			// fails the cast and is reported as a PluginException.
			plugin = (CalculatorPlugin)cls.newInstance();
		} catch (InstantiationException ex) {
			throw new PluginException(ex);
		} catch (IllegalAccessException ex) {
			throw new PluginException(ex);
		} catch (SecurityException ex) {
			throw new PluginException(ex);
		} catch (ClassCastException ex) {
			throw new PluginException(ex);
		}

		// Kept so loadClass can reach further classes packaged in the same JAR.
		plugin.pluginClassLoader = loader;
		
		return plugin;
	}
	
	/**
	 * Uses the same order as create: the default loader, then the plugin loader. It returns null
	 * instead of throwing when neither finds the class.
	 */
	public final Class loadClass(final String className) throws PluginException {
		Class cls = null;
		try {
			cls = Class.forName(className);
		} catch(ClassNotFoundException e) {
			if(pluginClassLoader != null) {
				try {
					cls = pluginClassLoader.loadClass(className);
				} catch(ClassNotFoundException e2) {
				}
			}
		}
		return cls;
	}

	/**
	 * True only for an RgMolecule that has R-group definitions or an atom with atomic number 134;
	 * every other Molecule type gives false.
	 */
	protected static boolean isRgrouped(Molecule mol) {
		if (mol instanceof RgMolecule) {
			if (((RgMolecule)mol).getRgroupCount() > 0) {
				return true;
			}
			for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
				if (((RgMolecule)mol).getAtom(i).getAtno() == 134) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This and the next three checks scan linearly, stop at the first match, and return false for
	 * a molecule with no atoms, S-groups or bonds.
	 */
	protected static boolean containsPseudoAtom(Molecule mol) {
		for (int i = 0; i < mol.getAtomCount(); ++i) {
			if (mol.getAtom(i).isPseudo()) {
				return true;
			}
		}
		return false;
	}
	
	protected static boolean containsMulticenterSgroup(Molecule mol) {
		for (int i = 0; i < mol.getSgroupCount(); ++i) {
			if (mol.getSgroup(i).getType() == Sgroup.MULTICENTER) {
				return true;
			}
		}
		return false;
	}
	
	protected static boolean containsSRUSgroup(Molecule mol) {
		for (int i = 0; i < mol.getSgroupCount(); ++i) {
			if (mol.getSgroup(i).getType() == Sgroup.SRU) {
				return true;
			}
		}
		return false;
	}
	
	protected static boolean containsCoordinateBond(MoleculeGraph mol) {
		for (int i = 0; i < mol.getBondCount(); ++i) {
			if (mol.getBond(i).getType() == MolBond.COORDINATE) {
				return true;
			}
		}
		return false;
	}
	
	protected static void dehydrogenize(Molecule molecule) {
		// Delegates to implicitizeHydrogens with the fixed option value 8191; the molecule is
		// changed in place.
		molecule.implicitizeHydrogens(8191);
	}
	
	/**
	 * Drops every char that Character.isWhitespace accepts, for example " a b\t" becomes "ab"; a
	 * null argument throws NullPointerException.
	 */
	protected static String removeWhitespace(final String s) {
		final StringBuffer sb = new StringBuffer();
		for(int i = 0, n = s.length(); i < n; ++i) {
			final char ch = s.charAt(i);
			if(!Character.isWhitespace(ch)) {
				sb.append(ch);
			}
		}
		return new String(sb);
	}
	
	/**
	 * When the molecule has no document, a new MDocument wrapping it is built on every call.
	 */
	public static MDocument getDocument(Molecule m) {
		MDocument doc = m.getDocument();
		return (doc == null) ? new MDocument(m) : doc;
	}

	/**
	 * Set only by create; null when the plugin class came from the default class path or the
	 * instance was built directly.
	 */
	private ClassLoader pluginClassLoader = null;

	/**
	 * -1 until setMolecule runs; then holds the dimension of the processed molecule.
	 */
	private int inputMolDim = -1;

	/**
	 * What setMolecule returned: the caller's molecule when useInputMolecule was set, otherwise
	 * the processed copy; getDisplayMolecule clones it.
	 */
	private Molecule resultMolecule = null;

	private Molecule calcMolecule = null;
	
	private boolean useInputMolecule = true;
	
	/**
	 * True when any atom of the caller's molecule had an aromatic bond; getDisplayMolecule reads
	 * it.
	 */
	private boolean inputMoleculeAromatized = false;

	private DecimalFormat decimalFormat = new DecimalFormat();

	/**
	 * Default of two decimals; the constructor applies it so the pattern is set before any format
	 * call.
	 */
	private int doublePrecision = 2;
	
	/**
	 * Entry i holds the position in the processed molecule of the atom at position i of the
	 * input's clone; null when setMolecule ran without useInputMolecule.
	 */
	private int[] atomIndexMap = null;
	/**
	 * Original atom count while a map is kept, otherwise the processed molecule's atom count.
	 */
	private int atomCount = 0;

	/**
	 * Passed together with getProductName to LicenseHandler by both license methods.
	 */
	protected String licenseEnvironment = "";

	public CalculatorPlugin() {
		setDoublePrecision(doublePrecision);
	}

	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
	}

	public void setLicenseEnvironment(String environment) {
		this.licenseEnvironment = environment;
	}

	protected final void checkLicense() {
		LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
	}

	public abstract String getProductName();

	/**
	 * Matches ignoring case. An empty validTypes always throws, and a null type throws
	 * NullPointerException once the array has an element.
	 */
	protected void checkType(final String type, final String[] validTypes) throws PluginException {
		for(int i = 0; i < validTypes.length; ++i) {
			if(type.equalsIgnoreCase(validTypes[i])) {
				return;
			}
		}
		throw new PluginException("Invalid type: " + type);
	}

	public final int getDoublePrecision() {
		return doublePrecision;
	}

	/**
	 * The text "inf" gives up to ten fraction digits without padding, and a number gives
	 * zero-padded digits. Unparseable text is printed to stderr, and null leaves the format
	 * unchanged. For example "3" yields "###0.000" and "inf" yields "###0.##########".
	 */
	protected final void setDoublePrecision(final String precision) {
		decimalFormat.setGroupingUsed(false);
		if (precision != null) {
			try {
				if (!precision.equals("inf")) {
					setDoublePrecision(Integer.parseInt(precision), true);
				} else {
					setDoublePrecision(10, false);
				}
			} catch (NumberFormatException e) {
				System.err.println(e); e.printStackTrace();
			}
		}
	}

	public final void setDoublePrecision(final int precision) {
		setDoublePrecision(precision, true);
	}
	
	/**
	 * For example precision 2 without padding builds "###0.##", so 1.5 prints "1.5", while padding
	 * gives "1.50". Zero or negative precision prints integers, though the raw value is still
	 * stored.
	 */
	public final void setDoublePrecision(final int precision, final boolean zeroPadded) {
		decimalFormat.setGroupingUsed(false);
		doublePrecision = precision;
		if (precision > 0) {
			StringBuffer pattern = new StringBuffer("###0.");
			final int ch = zeroPadded ? '0' : '#';
			for (int i = 0; i < precision; ++i) {
				pattern.append((char)ch);
			}
			decimalFormat.applyPattern(new String(pattern));
		} else {
			decimalFormat.applyPattern("###0");
		}
	}

	/**
	 * NaN yields an empty string instead of the format's NaN symbol.
	 */
	public final String format(double d) {
		return Double.isNaN(d) ? "" : decimalFormat.format(d);
	}
	
	/**
	 * Left-pads so the integer part fills length characters, which lines up decimal points. For
	 * example 3.14159 at precision 2 and length 4 gives "3.14", prefix 1 and three spaces. A wider
	 * integer part gets no padding, and NaN gives length spaces.
	 */
	public final String format(final double value, final int length) {
		final String numText = format(value);
		final int separatorIndex = numText.indexOf(".");
		final int prefixLength = (separatorIndex == -1) ? numText.length() : separatorIndex;
		final StringBuffer sb = new StringBuffer();
		for(int i = prefixLength; i < length; ++i) {
			sb.append(' ');
		}
		sb.append(numText);
		return new String(sb);
	}

	/**
	 * NaN returns buf unchanged; otherwise the formatted number is appended to buf.
	 */
	public final StringBuffer format(double d, StringBuffer buf) {
		return Double.isNaN(d) ? buf : decimalFormat.format(d, buf, new FieldPosition(0));
	}

	/**
	 * points[0] holds x values and points[1] y values, and points[1] must be at least as long;
	 * each row is tab-separated, with rows joined by newlines. An empty points[0] yields "".
	 */
	public final String format(final double[][] points, final int length) {
		final StringBuffer sb = new StringBuffer();
		for(int i = 0; i < points[0].length; ++i) {
			if(i > 0) {
				sb.append("\n");
			}
			sb.append(format(points[0][i], length) + "\t" + format(points[1][i], length));
		}
		return new String(sb);
	}

	/** Optional method for setting a progress monitor; the default does nothing. */
	public void setProgressMonitor(MProgressMonitor progressMon) {}

	/**
	 * The public overloads default standardize, useInputMolecule and keepHydrogens to true; the
	 * keepHydrogens field does not take part in this choice.
	 */
	public final Molecule setMolecule(final Molecule molecule) throws PluginException {
		return setMolecule(molecule, true);
	}	

	public Molecule setMolecule(final Molecule molecule, final boolean standardize) throws PluginException {
		return setMolecule(molecule, standardize, true);
	}

	public Molecule setMolecule(final Molecule molecule, final boolean standardize, final boolean useInputMolecule) throws PluginException {
		return setMolecule(molecule, standardize, useInputMolecule, true); 
	}

	protected Molecule setMolecule(final Molecule molecule, final boolean standardize, final boolean useInputMolecule, final boolean keepHydrogens) throws PluginException {
		inputMoleculeAromatized = false;
		boolean standardized = true;
		// Stops scanning at the first atom with an aromatic bond.
		for (int i = 0; !inputMoleculeAromatized && i < molecule.getAtomCount(); ++i) {
			inputMoleculeAromatized |= molecule.getAtom(i).hasAromaticBond();
		}
		// All later steps work on this clone, and the caller's object is kept only for
		// resultMolecule.
		Molecule mol = molecule.cloneMoleculeWithDocument();
		final int atomCount = mol.getAtomCount();
		List originalAtomList = null;
		// Atom objects are captured before standardization so their new positions can be found by
		// identity with indexOf afterwards.
		if (useInputMolecule || keepHydrogens) {
			originalAtomList = new ArrayList(atomCount);
			for (int i = 0; i < atomCount; ++i) {
				originalAtomList.add(mol.getAtom(i));
			}
		}

		if(keepHydrogens) {
			explicitHydrogens = getExplicitHydrogenData(mol, atomCount);
			// When every atom is a bonded hydrogen, standardization is skipped; for example H2
			// records two entries for two atoms.
			if (atomCount == explicitHydrogens.size()) {
				standardized = false;
			}
		}

		if (standardize) {
			if (standardized) {
				mol = createStandardizedMolecule(mol);
			}
			// Labels and set sequences are cleared even when the standardizing step itself was
			// skipped.
			mol.clearExtraLabels();
			mol.setAtomSetSeqs(0);
			mol.setBondSetSeqs(0);
		}
		if (originalAtomList != null) {
			this.atomCount = atomCount;
			atomIndexMap = new int[atomCount];
			for (int i = 0; i < atomCount; ++i) {
				MolAtom atom = (MolAtom)originalAtomList.get(i);
				atomIndexMap[i] = mol.indexOf(atom);
			}
			if(keepHydrogens) {
				for (Iterator it = explicitHydrogens.iterator(); it.hasNext();) {
					HydrogenData data = (HydrogenData)it.next();
					// Translates the ligand index from the clone to the processed molecule, which
					// is where restoreExplicitHydrogens looks it up; atomIndex stays a clone
					// index.
					data.indexOfOriginalLigand = atomIndexMap[data.indexOfOriginalLigand];
				}
			}
		}
		// The subclass hooks run after the map was built, so the map describes the molecule before
		// these hooks.
		mol = getMainMolecule(createModifiedInputMolecule(mol));
		// Without the input molecule the map is dropped, so getAtomIndex becomes the identity.
		if (!useInputMolecule) {
			this.atomCount = mol.getAtomCount();
			atomIndexMap = null;
		}
		
		// Called before calcMolecule and the other fields are updated, so inside the hook
		// getCalcMolecule still returns the previous molecule.
		setInputMolecule(mol);
		inputMolDim = mol.getDim();
		this.useInputMolecule = useInputMolecule;
		calcMolecule = mol;
		resultMolecule = useInputMolecule ? molecule : mol;
		return resultMolecule;
	}

	/**
	 * Needs the map built by setMolecule. Entries past map.length become -1, extra map entries are
	 * ignored, and the length stays the same. Null returns false and changes nothing.
	 */
	protected boolean setAtomIndexMap(int[] map) {
		if (map != null) {
			for(int i = 0; i < atomIndexMap.length; ++i) {
                if( i < map.length ) {
                    atomIndexMap[i] = map[i];
                } else {
                    atomIndexMap[i] = -1;
                }
			}
			return true;
		}
        return false;
	}

	/**
	 * Get a {@link List} of explicit hydrogen atoms
	 * 
	 * @param mol
	 *            the molecule to check
	 * @param atomCount
	 *            the original atom number of original atoms
	 * @return a list of explicit hydrogen atoms
	 */
	protected List getExplicitHydrogenData(Molecule mol, final int atomCount) {
		// Only the first atomCount atoms are checked. A hydrogen with at least one bond is
		// recorded with its first neighbor and that neighbor's chirality; an isolated hydrogen is
		// skipped.
		List retList = new ArrayList();
		for (int i = 0; i < atomCount; ++i) {
			MolAtom atom = mol.getAtom(i);
			if (atom.getAtno() == 1 && atom.getBondCount() > 0) {
				int indexOfLigand = mol.indexOf(atom.getLigand(0));
				int chiralityOfLigand = mol.getChirality(indexOfLigand);
				retList
						.add(new HydrogenData(atom, i, indexOfLigand, chiralityOfLigand));
			}
		}
		return retList;
	}

	/** Default implementation returns given molecule. */
	protected Molecule createModifiedInputMolecule(final Molecule molecule) throws PluginException {
		return molecule;
	}
	
	/** Returns the dimension of the previously set inputMolecule. */
	public int getInputMolDim() {
		return inputMolDim;
	}
	
	/**
	 * Returns the molecule passed to the calculation.
	 */
	public Molecule getCalcMolecule() {
		return calcMolecule;
	}

	/**
	 * Delegates to {@link #createStandardizedMolecule(Molecule)}.
	 */
	protected Molecule createStandardizedMolecule(final Molecule molecule, final boolean standardized) throws PluginException {
		return createStandardizedMolecule(molecule);
	}

	protected Molecule createStandardizedMolecule(Molecule molecule) throws PluginException {
		// Keeps the fragment with the most atoms; on a tie the earliest in findFrags order wins,
		// and the other fragments are dropped.
		if (!handlesMultiFragmentMolecules() && molecule.getFragCount() > 1) {
			MoleculeGraph[] molarray = molecule.findFrags(molecule.getClass());
			MoleculeGraph largestFragment = molarray[0];
			int largestFragmentAtomCount = largestFragment.getAtomCount();
			for (int i = 1; i < molarray.length; ++i) {
				int atomCount = molarray[i].getAtomCount();
				if (atomCount > largestFragmentAtomCount) {
					largestFragment = molarray[i];
					largestFragmentAtomCount = atomCount;
				}
			}
			molecule = (Molecule)largestFragment;
		}
		standardize(molecule);
		return molecule;
	}
	
	/**
	 * Returns the main molecule, depending on the implementation
	 * this may be different from the input.
	 * 
	 * @param molecule the standardized molecule
	 * @return the main molecule of the given molecule
	 * @throws PluginException
	 */
	protected Molecule getMainMolecule(final Molecule molecule) throws PluginException {
		return molecule;
	}
	
	/**
	 * Requires a prior setMolecule. The copy is dearomatized only when it is the processed
	 * molecule and the input had no aromatic bonds, so aromatization from standardize is undone
	 * for such input.
	 */
	protected Molecule getDisplayMolecule() throws PluginException {
		Molecule resultCopy = resultMolecule.cloneMoleculeWithDocument();
		resultCopy.clearProperties();
		if (useInputMolecule || inputMoleculeAromatized) {
			return resultCopy;
		}
		resultCopy.dearomatize();
		return resultCopy;
	}

	/**
	 * Returns {@code true} if the plugin directly supports multi-component molecules
	 * i.e. no need to handle the problem of disconnected graphs in the base class.
	 * @return {@code true} if the plugin directly supports multi-component molecules
	 */
	public boolean handlesMultiFragmentMolecules() {
		return false;
	}

	protected boolean isMsCalc() {
		return false;
	}
	
	public void setParameters(Properties paramProps) throws PluginException {}

	public double getpH() {
		return Double.NaN;
	}

	/**
	 * Checks run in a fixed order, and the first that matches throws; a molecule passing all
	 * returns normally.
	 */
	public void checkMolecule(final Molecule mol) throws PluginException {
		if (mol.isQuery()) {
			throw new PluginException(getQueryMoleculeErrorMessage(mol));
		}
		if (containsPseudoAtom(mol)) {
			throw new PluginException("Calculation result is not defined for molecules with pseudo atoms.");
		}
		if (containsSRUSgroup(mol)) {
			throw new PluginException("Calculation result is not defined for molecules with SRU S-groups.");
		}
		if(containsMulticenterSgroup(mol)) {
			throw new PluginException("Calculation result is not defined for molecules with multicenter S-groups.");
		}
		if(containsCoordinateBond(mol)) {
			throw new PluginException("Calculation result is not defined for molecules with coordinate bonds.");
		}
	}
	
	/**
	 * XYZ input gets its own message. Otherwise the query is written as "cxsmarts:u", falling back
	 * to "mrv" when that format throws IllegalArgumentException.
	 */
	protected static String getQueryMoleculeErrorMessage(final Molecule mol) {
		String fmt = mol.getInputFormat();
		String queryString = null;
		if (fmt != null && fmt.equals("xyz")) {
			return "Calculation result is not defined for XYZ input without bond information."; 
		}
		try {
			queryString = mol.toFormat("cxsmarts:u");
		} catch (IllegalArgumentException ex) {
			queryString = mol.toFormat("mrv");
		}
		return "Calculation result is not defined for query molecules: " + queryString;
	}

	/**
	 * Implementing classes must set their internal references to "molecule",
	 * which was standardized at this moment.
	 * 
	 * @param molecule the standardized molecule
	 */
	protected abstract void setInputMolecule(Molecule molecule) throws PluginException;

	public abstract boolean run() throws PluginException;

	public boolean isOK() {
		// OK only when both the error and the warning text are empty.
		return getErrorMessage().length() == 0 && getWarningMessage().length() == 0;
	}

	public String getErrorMessage() {
		return "";
	}

	public String getWarningMessage() {
		return "";
	}

	/** @return error message if not empty otherwise warning message */
	public final String getResultMessage() {
		String errMsg = getErrorMessage();
		// A non-empty error takes priority over any warning.
		return errMsg.length() != 0 ? errMsg : getWarningMessage();
	}

	public String getRemark() {
		return null;
	}

	public Object[] getResultTypes() {
		return null;
	}

	public String getTypeString(Object type) {
		return type.toString();
	}

	/**
	 * Every type defaults to the single-molecule domain.
	 */
	public int getResultDomain(Object type) {
		return MOLECULE;
	}
	
	/**
	 * Goes through getResultTypes()[0]; the default getResultTypes returns null, so subclasses
	 * must override it before this or any untyped overload is used.
	 */
	public boolean canRepeat() {
		return getResultDomain() != MOLECULES;
	}

	public int getResultCount(Object type) {
		return 1;
	}

	public Object getResult(Object type, int index) throws PluginException {
		return null;
	}

	public String getResultAsString(Object type, int index, Object param) throws PluginException {
		return null;
	}

	public String getResultsAsString(Object type, int index, Object param) throws PluginException {
		return getResultAsString(type, index, param);
	}

	public int getResultAsRGB(Object type, int index, Object param) throws PluginException {
		return 0;
	}

	public long getResultsAsRGB(Object type, int index, Object param) throws PluginException {
		return getResultAsRGB(type, index, param);
	}

	public boolean isNegligibleResult(Object type, int index, Object param) throws PluginException {
		return false;
	}

	public Object getResult(Object type, String indexOrCond) throws PluginException {
		// Null means index 0; other text must parse as an int, or NumberFormatException is thrown.
		return getResult(type, indexOrCond != null ? Integer.parseInt(indexOrCond) : 0);
	}

	public Molecule getResultMolecule() throws PluginException {
		return null;
	}

	public Molecule[] getResultMolecules() throws PluginException {
		return null;
	}

	/**
	 * Returns an {@link PluginMDocSource} object.
	 * @return an {@link PluginMDocSource} object, null if there is no source
	 */
	public PluginMDocSource getResultSource() throws PluginException {
		return null;
	}

	/**
	 * Each untyped overload below applies its typed counterpart to the first result type.
	 */
	public int getResultDomain() {
		return getResultDomain(getResultTypes()[0]);
	}

	public int getResultCount() {
		return getResultCount(getResultTypes()[0]);
	}

	public Object getResult(int index) throws PluginException {
		return getResult(getResultTypes()[0], index);
	}

	public Object getResult(String indexOrCond) throws PluginException {
		return getResult(getResultTypes()[0], indexOrCond);
	}

	public String getResultAsString(int index, Object param) throws PluginException {
		return getResultAsString(getResultTypes()[0], index, param);
	}

	public String getResultsAsString(int index, Object param) throws PluginException {
		// Delegates to getResultAsString(int, Object), and so to the singular typed method for the
		// first type.
		return getResultAsString(index, param);
	}

	public int getResultAsRGB(int index, Object param) throws PluginException {
		return getResultAsRGB(getResultTypes()[0], index, param);
	}

	public long getResultsAsRGB(int index, Object param) throws PluginException {
		// Delegates to getResultAsRGB(int, Object), and so to the singular typed method for the
		// first type, widening the int to long.
		return getResultAsRGB(index, param);
	}

	/* Constants for getResultDomain() */
	public static final int ATOM = 1;
	/**
	 * The domain values are distinct powers of two.
	 */
	public static final int MOLECULE = 2;
	public static final int MOLECULES = 4;

	/* RGB color values */
	public static final int RED = 0x00ff0000;
	public static final int BLUE = 0x000000ff;
	/**
	 * Bit 5, value 32.
	 */
	protected static final int CALCRGB_OFF = 1<<5;	// 00 ... 0100000

	protected static final Double NAN = new Double(Double.NaN);

	/**
	 * Tolerance of 0.1.
	 */
	public static final double EPSILON = 1e-1;

	/**
	 * @return the number of atoms in the molecule calculated
	 */
	public final int getAtomCount() {
		return atomCount;
	}
	
	/**
	 * Maps a given atom index to the index
	 * of the corresponding atom in the molecule 
	 * which was initially passed to the calculation. 
	 * Without a stored index map this is identity.
	 * @param i the atom index (0-based)
	 * @return the corresponding atom index (0-based)
	 */
	public final int getAtomIndex(int i) {
	    // With a map, i must be below its length, and the value may be -1 where setAtomIndexMap
	    // filled the gap.
	    return atomIndexMap == null ? i : atomIndexMap[i];
    }	

	/**
	 * Tells whether the molecule last passed to the calculation
	 * contained aromatic bonds.
	 * @return true if the input molecule contained aromatic bonds
	 */
	public final boolean isInputMoleculeAromatized() {
		return inputMoleculeAromatized;
	}
	
	/**
	 * Dearomatizes first so the charge rules see explicit single and double bonds, then aromatizes
	 * with option 1; createStandardizedMolecule calls this.
	 */
	public void standardize(Molecule m) {
		m.dearomatize();
		standardizeIonicGroups(m);
		m.aromatize(1);
	}
	
	/**
	 * N+ with a single bond to O- gets neutralized, using the first match found from the last bond
	 * down; N+ whose radical value is 2, 6 or 10 is left alone. S+ needs a single bond to O- and
	 * at least two single bonds to neutral carbons. When several O- qualify, the lowest bond index
	 * wins, because the loop runs downward.
	 */
	protected static void standardizeIonicGroups(Molecule m) {
		for (int i = m.getAtomCount() - 1; i >= 0; --i) {
			MolAtom atom = m.getAtom(i);
			if (atom.getAtno() == 7 && atom.getCharge() == 1) {	// N+
				int radical = atom.getRadical();
				if (radical == 2 
						|| radical == 6 
						|| radical == 10) {
					continue;
				}
				for (int j = atom.getBondCount() - 1; j >= 0; --j) {
					MolAtom adjAtom = atom.getLigand(j);
					if (adjAtom.getAtno() == 8) {		// O-
						MolBond bond = atom.getBond(j);
						if (bond.getType() != MolBond.SINGLE) {
							continue;
						}
						if(adjAtom.getCharge() == -1) {
							neutralizeChargePair(m, atom, adjAtom, bond);
							break;
						}
					}
				}
			} else if (atom.getAtno() == 16 && atom.getCharge() == 1) {	// S+
				int cnt = 0;
				MolBond sbond = null;
				MolAtom oatom = null;
				for (int j = atom.getBondCount() - 1; j >= 0; --j) {
					MolAtom adjAtom = atom.getLigand(j);
					if (adjAtom.getAtno() == 8) {		// O-
						MolBond bond = atom.getBond(j);
						if(bond.getType() == MolBond.SINGLE && adjAtom.getCharge() == -1) {
							sbond = bond;
							oatom = adjAtom;
						}
					} else if (adjAtom.getAtno() == 6 && atom.getBond(j).getType() == MolBond.SINGLE && adjAtom.getCharge() == 0) {
						++cnt;
					}
				}
				if (sbond != null && cnt >= 2) {
					neutralizeChargePair(m, atom, oatom, sbond);
				}
			}
		}
	}

	/**
	 * If the positive atom has implicit hydrogens, the bond stays single; otherwise the first
	 * implicitizable hydrogen ligand is removed and the bond stays single. With neither, the bond
	 * becomes double. For example R3N+-O- with no hydrogens becomes R3N=O. Both charges are then
	 * zeroed and valences checked.
	 */
	private static void neutralizeChargePair(final Molecule m, final MolAtom atom1, final MolAtom atom2, final MolBond bond) {
		int newOrder = MolBond.DOUBLE;
		
		MolAtom positiveAtom = (atom1.getCharge() > 0) ? atom1 : atom2;
		if (positiveAtom.getImplicitHcount() > 0) {
			newOrder = MolBond.SINGLE;
		} else {
			for (int j = positiveAtom.getBondCount() - 1; j >= 0; --j) {
				MolAtom ligand = positiveAtom.getLigand(j);
				if(ligand.isImplicitizableH(0)) {
					m.removeAtom(ligand);
					newOrder = MolBond.SINGLE;
					break;
				}
			}
		}
		bond.setType(newOrder);
		atom1.setCharge(0);
		atom2.setCharge(0);
		atom1.valenceCheck();
		atom2.valenceCheck();
	}

	/**
	 * The inverse of standardizeIonicGroups. Neutral N is checked against its first neutral O
	 * neighbor, and the loop stops there even when that bond is neither single nor double. S needs
	 * a double-bonded neutral O and at least two single bonds to neutral carbons.
	 */
	protected static void standardizeNeutralGroups(Molecule m) {
		for (int i = m.getAtomCount() - 1; i >= 0; --i) {
			MolAtom atom = m.getAtom(i);
			if (atom.getAtno() == 7 && atom.getCharge() == 0) {
				for (int j = atom.getBondCount() - 1; j >= 0; --j) {
					MolAtom adjAtom = atom.getLigand(j);
					if (adjAtom.getAtno() == 8 && adjAtom.getCharge() == 0) {
						MolBond bond = atom.getBond(j);
						int order = bond.getType();
						if (order != MolBond.SINGLE && order != MolBond.DOUBLE) {
							break;
						}
						createChargePair(m, atom, adjAtom, bond);
						break;
					}
				}
			} else if (atom.getAtno() == 16 && atom.getCharge() == 0) {	// S
				int cnt = 0;
				MolBond sbond = null;
				MolAtom oatom = null;
				for (int j = atom.getBondCount() - 1; j >= 0; --j) {
					MolAtom adjAtom = atom.getLigand(j);
					if (adjAtom.getAtno() == 8) {		// O
						MolBond bond = atom.getBond(j);
						if(bond.getType() == MolBond.DOUBLE && adjAtom.getCharge() == 0) {
							sbond = bond;
							oatom = adjAtom;
						}
					} else if (adjAtom.getAtno() == 6 && atom.getBond(j).getType() == MolBond.SINGLE && adjAtom.getCharge() == 0) {
						++cnt;
					}
				}
				if (sbond != null && cnt >= 2) {
					createChargePair(m, atom, oatom, sbond);
				}
			}
		}
	}

	private static void createChargePair(Molecule m, MolAtom atom1, MolAtom atom2, MolBond bond) {
		// A single bond keeps its order, and one implicitizable hydrogen on atom2 is removed to
		// balance it. A double bond is lowered to single. Charges are set in either case.
		if (bond.getType() == MolBond.SINGLE) {
			for (int j = atom2.getBondCount() - 1; j >= 0; --j) {
				MolAtom ligand = atom2.getLigand(j);
				if(ligand.isImplicitizableH(0)) {
					m.removeAtom(ligand);
					break;
				}
			}
		} else {
			bond.setType(MolBond.SINGLE);
		}
		atom1.setCharge(1);
		atom2.setCharge(-1);
		atom1.valenceCheck();
		atom2.valenceCheck();
	}

	public boolean isMultiThreadedRunEnabled() {
		return true;
	}

	/**
	 * Explicit hydrogen atoms need special treatment in calculator plugins, because standardization
	 * may convert them to implicit hydrogen atoms. This method adds back the hydrogen atoms to the input
	 * molecule if they were returned to implicit via standardization. Hydrogen atoms are added back only
	 * if the calculated molecule contains implicit ones at the ligand, as a result of this different results
	 * attached to explicit H atoms may be poorly treated.
	 */
	protected boolean restoreExplicitHydrogens( Molecule mol ){
		// Returns false only when no hydrogen data was recorded.
		if(explicitHydrogens == null) {
			return false;
		}
		boolean result = true;
		for(Iterator it = explicitHydrogens.iterator(); it.hasNext(); ) {
			HydrogenData data = (HydrogenData)it.next();
			// A ligand index of -1 or past the end is skipped.
			boolean condition = data.indexOfOriginalLigand >= 0 && data.indexOfOriginalLigand < mol.getAtomCount();
			if(!condition) {
				continue;//atom is probably removed
			}
			MolAtom ligand = mol.getAtom(data.indexOfOriginalLigand);
			if(condition && ligand.getImplicitHcount() > 0){
				// The same MolAtom object recorded earlier is re-added and bonded, one implicit
				// hydrogen is taken from the ligand, and the recorded chirality is restored.
				mol.add(data.hydrogen);
				int imph = ligand.getImplicitHcount();
				mol.add(new MolBond(ligand, data.hydrogen));
				ligand.setImplicitHcount(imph - 1);
				mol.setChirality(data.indexOfOriginalLigand, data.chiralityOfOriginalLigand);
				if(atomIndexMap != null && atomIndexMap.length > data.getAtomIndex()) {
					// Only a -1 slot is filled, pointing it to the re-added hydrogen at the new
					// last position.
					if(atomIndexMap[data.getAtomIndex()] == -1) {
						atomIndexMap[data.getAtomIndex()] = mol.getAtomCount() - 1;
					}
				}
			} else {
				result &= condition;
			}
		}
		// Stereo is cleaned only for molecules with coordinates, after all hydrogens were added.
		if(mol.getDim() > 0) {
			mol.stereoClean();
		}
		return result;
	}

	/**
	 * Assigned only when setMolecule runs with keepHydrogens; a call without it leaves the
	 * previous list in place.
	 */
	protected List explicitHydrogens;

	/**
	 * indexOfOriginalLigand starts as a clone index and is rewritten by setMolecule to the
	 * processed index; atomIndex is the hydrogen's own clone index.
	 */
	protected static class HydrogenData {

		private final MolAtom hydrogen;
		private int indexOfOriginalLigand;
		private final int chiralityOfOriginalLigand;
		private final int atomIndex;

		public HydrogenData( MolAtom hydrogen, int atomIndex, int indexOfOriginalLigand, int chiralityOfOriginalLigand ) {
			this.hydrogen = hydrogen;
			this.indexOfOriginalLigand = indexOfOriginalLigand;
			this.chiralityOfOriginalLigand = chiralityOfOriginalLigand;
			this.atomIndex = atomIndex;
		}

		public int getIndexOfOriginalLigand() {
			return indexOfOriginalLigand;
		}

		public void setIndexOfOriginalLigand( int indexOfOriginalLigand) {
			this.indexOfOriginalLigand = indexOfOriginalLigand;
		}

		public MolAtom getHydrogen() {
			return hydrogen;
		}

		public int getChiralityOfOriginalLigand() {
			return chiralityOfOriginalLigand;
		}
		
		public int getAtomIndex() {
			return atomIndex;
		}
	}
	
	protected void setKeepHydrogens(final Properties paramProps) {
		// Any value other than "true" ignoring case, including a missing one, sets the flag to
		// false.
		keepHydrogens = TRUE.equalsIgnoreCase(paramProps.getProperty(KEEP_HYDROGENS));
	}
	
	/**
	 * Without explicit hydrogens, or with keepHydrogens off, the whole label goes on the atom.
	 * Otherwise increment is split evenly over all hydrogens. With a label of two or more
	 * space-separated parts, the atom shows the first part plus the implicit share in parentheses.
	 * Each hydrogen neighbor gets one share. For example increment 0.9 with 1 explicit and 2
	 * implicit hydrogens gives 0.3 each: "C 0.9" becomes "C (0.60)" and the hydrogen "0.30".
	 */
	protected void arrangeHydrogenIncerments(final Molecule mol, final int i, final String label, final double increment) {
		final MolAtom atom = mol.getAtom(i);
		if(!keepHydrogens || atom.getExplicitHcount() == 0) {
			atom.setExtraLabel(label);
			return;
		}
		final String[] labels = label.split(" ");
		final double hincrement = increment / (atom.getExplicitHcount() + atom.getImplicitHcount());
		if(labels.length < 2) {
			atom.setExtraLabel(label);
		} else {
			String l = labels[0];
			if(atom.getImplicitHcount() > 0) {
				l += " (" + this.format(hincrement * atom.getImplicitHcount()) + ")";
			}
			atom.setExtraLabel(l);
		}
		for (int j = 0; j < atom.getBondCount(); ++j) {
			final MolAtom ligand = atom.getLigand(j);
			if(ligand.getAtno() == 1) {
				ligand.setExtraLabel(this.format(hincrement));
			}
		}
	}

	/**
	 * Message texts shared with subclasses for errors and remarks.
	 */
	protected static final String CRITICAL_ERROR_MSG = "Inconsistent molecular structure.";
	protected static final String INCORRECT_AROMATIC_NITROGEN_REMARK = "Aromatic nitrogen is not specified correctly.";
	protected static final String INSTABLE_TAUTOMERIC_FORM_REMARK = "Instable tautomeric form.";
	protected static final String COVALENT_HYDRATION_ERROR_REMARK = "Covalent hydration occurred.";
	
}
