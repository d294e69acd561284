package app.dao

/** RelationRepository's name for the relation table's DAO. */
typealias RelationDao = dao.DaoRelationItem
