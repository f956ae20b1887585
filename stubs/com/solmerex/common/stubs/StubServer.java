/*
 * start builds a Tomcat with a new temporary base directory and one DispatcherServlet at "/",
 * whose context adds multipart support and registers each given controller as a singleton; getPort
 * reads the bound port, so with 0 it gives the one chosen.
 */
package com.solmerex.common.stubs;

import jakarta.servlet.MultipartConfigElement;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Test support shared by the stand-ins under stubs/: runs the given Spring MVC controllers on an
 * embedded Tomcat on a port of this machine (0 picks a free one).
 */
public final class StubServer implements AutoCloseable {

	@Configuration
	@EnableWebMvc
	static class StubMvc {
		@Bean
		StandardServletMultipartResolver multipartResolver() {
			return new StandardServletMultipartResolver();
		}
	}

	private final Tomcat tomcat;

	private StubServer(Tomcat tomcat) {
		this.tomcat = tomcat;
	}

	public static StubServer start(int port, Object... controllers) {
		try {
			File baseDir = Files.createTempDirectory("stub-server").toFile();
			Tomcat tomcat = new Tomcat();
			tomcat.setBaseDir(baseDir.getAbsolutePath());
			tomcat.setPort(port);
			tomcat.getConnector();
			Context context = tomcat.addContext("", baseDir.getAbsolutePath());

			AnnotationConfigWebApplicationContext application = new AnnotationConfigWebApplicationContext();
			application.register(StubMvc.class);
			application.addBeanFactoryPostProcessor(beanFactory -> {
				for (Object controller : controllers) {
					beanFactory.registerSingleton(controller.getClass().getName(), controller);
				}
			});
			Wrapper dispatcher = Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(application));
			dispatcher.setLoadOnStartup(1);
			dispatcher.setMultipartConfigElement(new MultipartConfigElement(baseDir.getAbsolutePath()));
			context.addServletMappingDecoded("/", "dispatcher");
			tomcat.start();
			return new StubServer(tomcat);
		} catch (Exception e) {
			throw new IllegalStateException("Could not start the stub server on port " + port, e);
		}
	}

	public int getPort() {
		return tomcat.getConnector().getLocalPort();
	}

	public String getUrl() {
		return "http://localhost:" + getPort();
	}

	/**
	 * Keeps a stand-in started from the command line running.
	 */
	public void await() {
		tomcat.getServer().await();
	}

	@Override
	public void close() {
		try {
			tomcat.stop();
			tomcat.destroy();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
