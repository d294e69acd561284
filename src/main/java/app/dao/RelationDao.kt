package app.dao

/** RelationRepository2's name for the relation table's DAO. */
typealias RelationDao = dao.DaoRelationItem
