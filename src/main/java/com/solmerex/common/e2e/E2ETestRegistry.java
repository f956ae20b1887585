package com.solmerex.common.e2e;

import com.solmerex.common.e2e.testsuite.TestSuite;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A bean that is used in order to register folders and {@link TestSuite} objects.
 */
public class E2ETestRegistry {

    private List<TestSuite> testSuites;
    private Unmarshaller testSuiteUnmarshaller;

    /**
     * Initializes the registry. This will instantiate the JAXB objects required to read and parse e2e test
     * suite xml files.
     *
     * @throws InstantiationException if the required JAXB objects cannot be initialized.
     */
    public E2ETestRegistry() throws InstantiationException {
        this.testSuites = new ArrayList<>();
        try {
            initializeUnmarshaller();
        } catch (JAXBException e) {
            throw new InstantiationException();
        }
    }

    /**
     * Instantiates an unmarshaller to read in XML test suite test files.
     */
    private void initializeUnmarshaller() throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(TestSuite.class);
        testSuiteUnmarshaller = jaxbContext.createUnmarshaller();
    }

    /**
     * Adds all the test suites present in the given resource folder. The resource folder is recursively searched for
     * xml files which are supposed to contain {@link TestSuite} objects. The registry only searches in the
     * classloader, and can only read from resources within the JAR that this class is loaded from. It does not search
     * filesystems generally. If you want to search the filesystem generally, then use {@link #addTestSuites(URI)}
     * and pass in a {@link URI} that points to the location of the folder in the filesystem. If you provide a
     * {@link URL} then that might not point to a folder on the filesystem.
     *
     * @param resourceFolderPath the folder to search for {@link TestSuite} objects
     */
    public void addTestSuites(String resourceFolderPath) {
        Objects.requireNonNull(resourceFolderPath);
        URL url = E2ETestRegistry.class.getClassLoader().getResource(resourceFolderPath);
        if (url == null) {
            throw new IllegalArgumentException("Unable to get the resource " + resourceFolderPath);
        }
        addTestSuites(url);
    }


    /**
     * Reads all the test suites from the resource located at the given URL. The xml files there on the classpath are
     * read and their {@link TestSuite} objects are added to the list. See the note at
     * {@link #addTestSuites(String)} for an explanation of how the {@link URL} works.
     *
     * @param resourceFolderUrl the folder that contains the xml files with {@link TestSuite} objects
     *
     * @throws IllegalArgumentException if the {@link URL} cannot be converted to a {@link URI}. This exception will
     *                                  wrap the original {@link URISyntaxException}.
     */
    public void addTestSuites(URL resourceFolderUrl) {
        Objects.requireNonNull(resourceFolderUrl);
        URI uri;
        try {
            uri = resourceFolderUrl.toURI();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Unable to resolve URI from resource folder URL " + resourceFolderUrl, e);
        }
        addTestSuites(uri);
    }

    /**
     * Reads all the test suites found in the filesystem location represented by the given {@link URI}. This
     * {@link URI} must actually point to a folder in the filesystem.
     *
     * @param resourceFolderUri the resource folder to search for {@link TestSuite} objects
     *
     * @throws IllegalArgumentException if the {@link URI} point to a file that is not a folder on the filesystem
     */
    public void addTestSuites(URI resourceFolderUri) {
        Objects.requireNonNull(resourceFolderUri);

        File resourceFolder = new File(resourceFolderUri);
        if (!resourceFolder.isDirectory()) {
            throw new IllegalArgumentException("The URI provided does not represent a folder " + resourceFolderUri);
        }
        addTestSuites(resourceFolder);
    }

    /**
     * Reads all the test suites found in the filesystem location represented by the given {@link File}. This
     * {@link File} must actually point to a folder in the filesystem.
     *
     * @param resourceFolder the resource folder to search for {@link TestSuite} objects
     */
    public void addTestSuites(File resourceFolder) {
        Objects.requireNonNull(resourceFolder);

        File[] files = resourceFolder.listFiles();
        if (files == null) {
            throw new RuntimeException("Unable to list the files of resource folder " + resourceFolder);
        }
        addTestSuites(files);
    }

    /**
     * Adds the test suites found in the given list of files. If a directory is found then the search is recursively done
     * under that directory. Otherwise, it is assumed to be an xml file that is parsed as a {@link TestSuite}.
     *
     * @param files the files to be added as test suites
     */
    public void addTestSuites(File... files) {
        Objects.requireNonNull(files);
        Arrays.stream(files)
              .forEach(this::addTestSuite);
    }

    /**
     * Adds the test suite found in the file. If the file is a directory then the search is recursively done under that
     * directory. Otherwise, it is assumed to be an xml file that is parsed as a {@link TestSuite}.
     *
     * @param file the file to be added as test suite
     */
    public void addTestSuite(File file) {
        Objects.requireNonNull(file);
        if (file.isDirectory()) {
            addTestSuites(file);
        } else {
            TestSuite testSuite = null;
            try {
                testSuite = (TestSuite) testSuiteUnmarshaller.unmarshal(file);
            } catch (JAXBException e) {
                throw new IllegalArgumentException("Unable to parse the test suite " + file, e);
            }
            addTestSuite(testSuite);
        }
    }

    /**
     * Adds the test suite to the registry for later retrieval.
     *
     * @param testSuite the {@link TestSuite} that is added to the registry
     */
    public void addTestSuite(TestSuite testSuite) {
        Objects.requireNonNull(testSuite);
        testSuites.add(testSuite);
    }

    /**
     * Gets a list of all the test suites in the registry.
     *
     * @return the currently registered test suites
     */
    public List<TestSuite> getTestSuites() {
        return testSuites;
    }
}
