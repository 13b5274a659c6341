// Stand-in for the host framework that loads the plug-in: marks a Hibernate DataSource.
package com.belvenix.interfaces;

public interface IHibernateDataSource {
}
